/*
 * Runs a two-step authentication exchange with the server through the injected IServerManager.
 * requestAuthenticate fetches the request and stores the body's token. postAuthenticateResponse
 * later sends the client's answer under that same token. Success bodies go through
 * parseServerResponse, which succeeds only on UAF status 1200, and transport failures are reported
 * as CG_ERROR_CONNECT_FAILED.
 */
package telvilix;

import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.model.ServerErrorResponse;
import com.miterio.cgfidosdk.msg.RegRequestBody;
import com.miterio.cgfidosdk.net.IServerManager;
import com.miterio.exception.CGError;
import com.miterio.fidouaf.util.ServerManagerCallBack;

/**
 * Fetches an authentication request from the server and posts the
 * client's response back.
 */
public final class AuthenticateFlow extends ServerResponseParser {

    public final IServerManager serverManager;
    /**
     * requestAuthenticate sets this and postAuthenticateResponse reads it, so on one instance the
     * request call must come first.
     */
    public String requestToken;

    public AuthenticateFlow(IServerManager serverManager) {
        this.serverManager = serverManager;
    }

    public final void requestAuthenticate(RegRequestBody body, String json,
                                          OperatorCallback<BaseOperatorResult> callback) {
        // No null or empty check is made on the token here, so whatever body.token holds is stored
        // and sent.
        this.requestToken = body.token;
        serverManager.getAuthenticateRequest(requestToken, json, new ServerManagerCallBack() {
            @Override
            public void responseSuccess(String response) { parseServerResponse(response, callback); }
            @Override
            public void responseError(String response) {
                ServerErrorResponse err = parseServerError(response);
                // parseServerError returns null unless the body is a JSON object with both
                // errorCode and errorMessage, and in that case the raw body is passed on with the
                // invalid-message code.
                if (err != null) callback.fail(err.errorCode, err.errorMessage);
                else callback.fail(CGError.CG_ERROR_SERVER_RETURN_INVALID_MESSAGE, response);
            }
            @Override
            public void otherFailure(String error) {
                callback.fail(CGError.CG_ERROR_CONNECT_FAILED, error);
            }
        });
    }

    public final void postAuthenticateResponse(String response,
                                               OperatorCallback<BaseOperatorResult> callback) {
        serverManager.postAuthenticateResponse(requestToken, response, new ServerManagerCallBack() {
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
