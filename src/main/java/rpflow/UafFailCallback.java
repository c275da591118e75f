/*
 * Callback for the server's reply to a failed-authentication report; both reply paths call report,
 * so the deregistration fails with the authenticator's own error.
 */
package rpflow;

import com.miterio.cgfidosdk.flow.v1.DeRegFlow;
import com.miterio.cgfidosdk.msg.DeRegFail;
import com.miterio.exception.CGError;
import com.miterio.fidouaf.sdk.UafOperationResult;

import rpremote.ServerCallback;
import welrora.UafMessages;

/**
 * Whatever the RP answers to a failed authentication's report, the deregistration fails with the
 * authenticator's code mapped to CGError.
 */
public final class UafFailCallback implements ServerCallback {
    public final DeRegFlow flow;
    public final UafOperationResult result;
    public final String aaid;

    public UafFailCallback(DeRegFlow flow, UafOperationResult result, String aaid) {
        this.flow = flow;
        this.result = result;
        this.aaid = aaid;
    }

    @Override
    public void onSuccess(Object output) {
        report();
    }

    @Override
    public void fail(int errorCode, String errorMessage) {
        report();
    }

    private void report() {
        // The authenticator's short code is mapped to a CGError code, and the message is CGError's
        // text for that mapped code, so the server's message never reaches the caller.
        int errorCode = UafMessages.mapErrorCode(result.errorCode);
        flow.callback.fail(new DeRegFail(aaid, errorCode, CGError.getErrorMessage(errorCode)));
    }
}
