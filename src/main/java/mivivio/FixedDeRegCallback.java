/*
 * Operator callback that ends a deregistration with a failure fixed at construction: the RP's
 * answer only decides when it fires, since onSuccess and fail both report DeRegFail with the
 * stored code and message through the flow's callback.
 */
package mivivio;

import com.miterio.cgfidosdk.flow.v1.DeRegFlow;
import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.msg.DeRegFail;
import fido_rp_operator.OperatorCallback;

/**
 * 不論 RP 回應成功或失敗，都以建立時給定的錯誤回報註銷失敗。
 */
public final class FixedDeRegCallback implements OperatorCallback<BaseOperatorResult> {
    public final String authenticatorId;
    public final int errorCode;
    public final String errorMessage;
    public final DeRegFlow flow;

    public FixedDeRegCallback(final DeRegFlow flow, final String authenticatorId, final int errorCode, final String errorMessage) {
        this.flow = flow;
        this.authenticatorId = authenticatorId;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public void onSuccess(BaseOperatorResult baseOperatorResult) {
        flow.callback.fail(new DeRegFail(authenticatorId, errorCode, errorMessage));
    }

    @Override
    public void fail(int errorCode, String errorMessage) {
        // The this. prefix matters because the parameters shadow the fields; without it the RP's
        // code and message would be reported instead.
        flow.callback.fail(new DeRegFail(authenticatorId, this.errorCode, this.errorMessage));
    }
}
