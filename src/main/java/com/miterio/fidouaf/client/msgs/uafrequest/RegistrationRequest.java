/*
 * Registration request that adds challenge, username and authenticator policy to the header.
 */
package com.miterio.fidouaf.client.msgs.uafrequest;

import com.miterio.fidouaf.client.msgs.Policy;

public class RegistrationRequest extends BaseUafRequest {
    public String challenge;
    public String username;
    public Policy policy;
}
