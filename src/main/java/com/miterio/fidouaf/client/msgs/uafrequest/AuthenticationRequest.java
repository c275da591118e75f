/*
 * Authentication request that adds the server challenge, the transactions to confirm and the
 * authenticator policy to the shared header.
 */
package com.miterio.fidouaf.client.msgs.uafrequest;

import com.miterio.fidouaf.authenticator.msgs.Transaction;
import com.miterio.fidouaf.client.msgs.Policy;

import java.util.List;

public class AuthenticationRequest extends BaseUafRequest {
    public String challenge;
    public List<Transaction> transaction;
    public Policy policy;
}
