/*
 * Thin wrapper that fixes the call order of one authentication exchange on a single
 * AuthenticateFlow built from the server manager.
 */
package fido_rp_operator;

import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.msg.AuthRequestBody;
import com.miterio.cgfidosdk.net.IServerManager;

import telvilix.AuthenticateFlow;

/**
 * The authentication exchange as the AuthFlows call it: start fetches the request, submit posts
 * the client's response with the token start stored.
 */
public final class Operator {
    /**
     * Public so callers can reach the flow directly; start and submit must go through this same
     * instance, because submit relies on what start stored in it.
     */
    public final AuthenticateFlow flow;

    public Operator(IServerManager serverManager) {
        this.flow = new AuthenticateFlow(serverManager);
    }

    public void start(AuthRequestBody body, String json, OperatorCallback<BaseOperatorResult> callback) {
        flow.requestAuthenticate(body, json, callback);
    }

    /**
     * Call only after start has succeeded, since the response is posted on the same flow.
     */
    public void submit(String json, OperatorCallback<BaseOperatorResult> callback) {
        flow.postAuthenticateResponse(json, callback);
    }
}
