/*
 * Fetches a deregistration request from the server in one call and reports the outcome to an
 * OperatorCallback. Success bodies go through parseServerResponse, error bodies through
 * parseServerError, and transport failures are reported as CG_ERROR_CONNECT_FAILED.
 */
package telvilix;

import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.model.ServerErrorResponse;
import com.miterio.cgfidosdk.msg.RegRequestBody;
import com.miterio.cgfidosdk.net.IServerManager;
import com.miterio.exception.CGError;
import com.miterio.fidouaf.util.ServerManagerCallBack;

/**
 * Fetches a deregistration request from the server.
 */
public final class DeRegisterRequestFlow extends ServerResponseParser implements rpremote.AuthSender {

    public final IServerManager serverManager;

    public DeRegisterRequestFlow(IServerManager serverManager) {
        this.serverManager = serverManager;
    }

    public final void send(RegRequestBody body, String json,
                                        OperatorCallback<BaseOperatorResult> callback) {
        // The token is passed straight from the body and never stored, so this class keeps no
        // state between calls, and no null or empty check is made on it.
        serverManager.getDeRegisterRequest(body.token, json, new ServerManagerCallBack() {
            @Override
            public void responseSuccess(String response) { parseServerResponse(response, callback); }
            @Override
            public void responseError(String response) {
                ServerErrorResponse err = parseServerError(response);
                if (err != null) callback.fail(err.errorCode, err.errorMessage);
                else callback.fail(CGError.CG_ERROR_SERVER_RETURN_INVALID_MESSAGE, response);
            }
            @Override
            public void otherFailure(String error) {
                callback.fail(CGError.CG_ERROR_CONNECT_FAILED, error);
            }
        });
    }
}
