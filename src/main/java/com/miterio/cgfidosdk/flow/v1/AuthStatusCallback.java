/*
 * Turns the RP's answer into the FIDO client's deregistration. It parses the uafRequest text into
 * DeregistrationRequest objects and builds a DeRegOperationCallback inner to the same DeRegFlow.
 * It then serializes the requests back to JSON and passes them to the flow's client. fail reports
 * the RP's error to the flow's callback.
 */
package com.miterio.cgfidosdk.flow.v1;

import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.msg.DeRegFail;
import com.miterio.fidouaf.client.msgs.uafrequest.DeregistrationRequest;

import java.util.ArrayList;

import rpremote.ServerCallback;
import welrora.UafMessages;

/**
 * The RP's answer to a verified deregistration carries the UAF dereg request; the FIDO client runs
 * it and DeRegOperationCallback reports the outcome.
 */
public final class AuthStatusCallback implements ServerCallback {
    public final DeRegFlow flow;
    public final String aaid;
    public final String transactionId;

    public AuthStatusCallback(DeRegFlow flow, String aaid, String transactionId) {
        this.flow = flow;
        this.aaid = aaid;
        this.transactionId = transactionId;
    }

    @Override
    public void onSuccess(Object output) {
        // output must be a BaseOperatorResult; its uafRequest is JSON text, and the flow does the
        // parsing, not this class.
        ArrayList<DeregistrationRequest> requests = DeRegFlow.parseDeregRequests(flow, ((BaseOperatorResult) output).getUafMessage().uafRequest);
        // Only the first request supplies the authenticators and appID the callback reports,
        // although the whole list is sent to the client.
        DeRegFlow.DeRegOperationCallback operationCallback = flow.new DeRegOperationCallback(aaid, transactionId, requests.get(0).authenticators);
        operationCallback.appId = requests.get(0).header.appID;
        DeRegFlow.getClient(flow).uafOperation(DeRegFlow.wrapProtocolMessage(UafMessages.gson.toJson(requests)), aaid, transactionId, operationCallback);
    }

    @Override
    public void fail(int errorCode, String errorMessage) {
        // The failure carries the aaid but not the transactionId.
        DeRegFlow.getCallback(flow).fail(new DeRegFail(aaid, errorCode, errorMessage));
    }
}
