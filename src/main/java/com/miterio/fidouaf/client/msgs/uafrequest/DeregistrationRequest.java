/*
 * Deregistration request that lists, after the shared header, each authenticator and key to
 * remove.
 */
package com.miterio.fidouaf.client.msgs.uafrequest;

import com.miterio.fidouaf.client.msgs.DeregisterAuthenticator;

import java.util.List;

public class DeregistrationRequest extends BaseUafRequest {
    public List<DeregisterAuthenticator> authenticators;
}
