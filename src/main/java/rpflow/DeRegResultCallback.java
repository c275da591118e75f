/*
 * Bridges the server's answer to a deregistration's authentication into DeRegFlow: success moves
 * the flow on with the stored aaid, transaction id and customer flag, and failure ends it through
 * the flow's callback.
 */
package rpflow;

import com.miterio.cgfidosdk.flow.v1.DeRegFlow;
import com.miterio.cgfidosdk.msg.DeRegFail;

import rpremote.ServerCallback;

/**
 * Once the RP has accepted the deregistration's authentication, the verified status is reported
 * and the dereg request fetched.
 */
public final class DeRegResultCallback implements ServerCallback {
    public final DeRegFlow flow;
    public final String aaid;
    public final String transactionId;
    public final boolean isAuthByCustomer;

    public DeRegResultCallback(DeRegFlow flow, String aaid, String transactionId, boolean isAuthByCustomer) {
        this.flow = flow;
        this.aaid = aaid;
        this.transactionId = transactionId;
        this.isAuthByCustomer = isAuthByCustomer;
    }

    @Override
    public void onSuccess(Object output) {
        // The server's output is not read; only the fact of success moves the flow on.
        flow.sendAuthStatus(isAuthByCustomer, aaid, transactionId);
    }

    @Override
    public void fail(int errorCode, String errorMessage) {
        // The server's code and message are passed through unchanged, tagged with the aaid.
        flow.callback.fail(new DeRegFail(aaid, errorCode, errorMessage));
    }
}
