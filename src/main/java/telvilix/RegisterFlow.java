/*
 * Drives device binding and registration with the server through an IServerManager. deviceBinding
 * and requestRegister each reject a missing token, store it in requestToken, and send their
 * payload. sendRegisterResponse then posts the client's registration response under the stored
 * token. Error bodies and transport failures are mapped to CGError codes the same way in every
 * method.
 */
package telvilix;

import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.model.DeviceBindingOperatorResult;
import com.miterio.cgfidosdk.model.ServerErrorResponse;
import com.miterio.cgfidosdk.msg.RegRequestBody;
import com.miterio.cgfidosdk.net.IServerManager;
import com.miterio.exception.CGError;
import com.miterio.fidouaf.util.ServerManagerCallBack;
import welrora.UafMessages;

/**
 * Device binding and registration exchanges with the server.
 */
public final class RegisterFlow extends ServerResponseParser {

    public final IServerManager serverManager;
    /**
     * Overwritten by each deviceBinding or requestRegister call that passes the token check, so
     * sendRegisterResponse sends whichever value was stored last, or null if none was stored.
     */
    public String requestToken;

    public RegisterFlow(IServerManager serverManager) {
        this.serverManager = serverManager;
    }

    public final void deviceBinding(RegRequestBody body, String json,
                                    OperatorCallback<DeviceBindingOperatorResult> callback) {
        // Null and empty tokens are both rejected with CG_ERROR_INVALID_PARAM before any server
        // call, and the early return leaves requestToken unchanged.
        if (body.token == null || "".equals(body.token)) {
            callback.fail(CGError.CG_ERROR_INVALID_PARAM, "request body is invalid");
            return;
        }
        this.requestToken = body.token;
        serverManager.deviceBinding(requestToken, json, new ServerManagerCallBack() {
            @Override
            public void responseSuccess(String resp) {
                // Unlike the other exchanges, the body is parsed straight into
                // DeviceBindingOperatorResult and handed to success with no UAF status check; Gson
                // yields null for an empty body, and that null reaches success.
                DeviceBindingOperatorResult res = UafMessages.gson.fromJson(resp, DeviceBindingOperatorResult.class);
                callback.success(res);
            }
            @Override
            public void responseError(String resp) {
                ServerErrorResponse err = parseServerError(resp);
                // For example, a JSON object with both errorCode and errorMessage fails with those
                // two values, while a plain-text body is not a JSON object and fails with
                // CG_ERROR_SERVER_RETURN_INVALID_MESSAGE and the text itself.
                if (err != null) callback.fail(err.errorCode, err.errorMessage);
                else callback.fail(CGError.CG_ERROR_SERVER_RETURN_INVALID_MESSAGE, resp);
            }
            @Override
            public void otherFailure(String error) {
                callback.fail(CGError.CG_ERROR_CONNECT_FAILED, error);
            }
        });
    }

    public final void requestRegister(RegRequestBody body, String data,
                                      OperatorCallback<BaseOperatorResult> callback) {
        if (body.token == null || "".equals(body.token)) {
            callback.fail(CGError.CG_ERROR_INVALID_PARAM, "request body is invalid");
            return;
        }
        this.requestToken = body.token;
        serverManager.getRegisterRequest(requestToken, data, new ServerManagerCallBack() {
            @Override
            public void responseSuccess(String resp) { parseServerResponse(resp, callback); }
            @Override
            public void responseError(String resp) {
                ServerErrorResponse err = parseServerError(resp);
                if (err != null) callback.fail(err.errorCode, err.errorMessage);
                else callback.fail(CGError.CG_ERROR_SERVER_RETURN_INVALID_MESSAGE, resp);
            }
            @Override
            public void otherFailure(String error) {
                callback.fail(CGError.CG_ERROR_CONNECT_FAILED, error);
            }
        });
    }

    public final void sendRegisterResponse(String response,
                                           OperatorCallback<BaseOperatorResult> callback) {
        serverManager.postRegisterResponse(requestToken, response, new ServerManagerCallBack() {
            @Override
            public void responseSuccess(String resp) { parseServerResponse(resp, callback); }
            @Override
            public void responseError(String resp) {
                ServerErrorResponse err = parseServerError(resp);
                if (err != null) callback.fail(err.errorCode, err.errorMessage);
                else callback.fail(CGError.CG_ERROR_SERVER_RETURN_INVALID_MESSAGE, resp);
            }
            @Override
            public void otherFailure(String error) {
                callback.fail(CGError.CG_ERROR_CONNECT_FAILED, error);
            }
        });
    }
}
