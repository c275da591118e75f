/*
 * Immutable record of a finished deregistration, holding the aaid, the transactionId and a list of
 * DeregisterAuthenticator entries.
 */
package com.miterio.cgfidosdk.msg;

import com.miterio.fidouaf.client.msgs.DeregisterAuthenticator;

import java.util.List;

public class DeRegSuccess {
    public final String aaid;
    public final String transactionId;
    public final List<DeregisterAuthenticator> authenticators;

    public DeRegSuccess(String aaid, String transactionId, List<DeregisterAuthenticator> authenticators) {
        this.aaid = aaid;
        this.transactionId = transactionId;
        this.authenticators = authenticators;
    }
}
