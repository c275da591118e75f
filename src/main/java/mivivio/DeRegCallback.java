/*
 * Operator callback for a deregistration request: on RP success it hands removeLocal,
 * authenticatorId and keyId to DeRegistrationFlow.completeDeRegistration, and on RP failure it
 * reports DeRegFail with the RP's code and message through the flow's callback.
 */
package mivivio;

import com.miterio.cgfidosdk.flow.v1.DeRegistrationFlow;
import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.msg.DeRegFail;
import fido_rp_operator.OperatorCallback;

public final class DeRegCallback implements OperatorCallback<BaseOperatorResult> {
    public final String authenticatorId;
    public final String keyId;
    public final boolean removeLocal;
    public final DeRegistrationFlow flow;

    public DeRegCallback(final DeRegistrationFlow flow, final String authenticatorId, final String keyId,
                  final boolean removeLocal) {
        this.flow = flow;
        this.authenticatorId = authenticatorId;
        this.keyId = keyId;
        this.removeLocal = removeLocal;
    }

    @Override
    public void onSuccess(BaseOperatorResult baseOperatorResult) {
        // removeLocal is only passed through; its effect is decided inside completeDeRegistration.
        flow.completeDeRegistration(removeLocal, authenticatorId, keyId);
    }

    @Override
    public void fail(int errorCode, String errorMessage) {
        flow.callback.fail(new DeRegFail(authenticatorId, errorCode, errorMessage));
    }
}
