/*
 * Each ServerManagerCallBack outcome reports to the ResultCallback held statically by
 * SignDocHashActivity, which CGFidoRpSdk.signDocHash sets before starting the activity. Every
 * outcome then closes the activity through finishWithoutCallback. A success body is run through
 * the parser again, which can still route it to fail.
 */
package com.miterio.cgfidosdk.flow.v1;

import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.model.ServerErrorResponse;
import com.miterio.cgfidosdk.sdk.CGFidoRpSdk.SignDocHashFlow.ResultCallback;
import com.miterio.exception.CGError;
import com.miterio.fidouaf.util.ServerManagerCallBack;

import telvilix.OperatorCallback;
import telvilix.ServerResponseParser;

/**
 * Reports the RP's answer to a signed doc hash (UAF status 1200 is success) and finishes the
 * activity.
 */
public final class SendHashCallback implements ServerManagerCallBack {
    public final SignDocHashActivity activity;

    public SendHashCallback(SignDocHashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void responseSuccess(String response) {
        ServerResponseParser.parseServerResponse(response, new OperatorCallback<BaseOperatorResult>() {
            // reportSuccess receives the raw response string, not the parsed result.
            @Override
            public void success(BaseOperatorResult result) {
                ((ResultCallback) SignDocHashActivity.getCallback()).reportSuccess(response);
            }

            // A body the parser rejects is reported with the parser's own code and message.
            @Override
            public void fail(int errorCode, String errorMessage) {
                ((ResultCallback) SignDocHashActivity.getCallback()).reportError(errorCode, errorMessage);
            }
        });
        // Runs once parseServerResponse returns, closing the activity whichever way the body was
        // judged.
        activity.finishWithoutCallback();
    }

    @Override
    public void responseError(String response) {
        ServerErrorResponse err = SignDocHashActivity.parseServerError(activity, response);
        // If the error body cannot be parsed, the raw response becomes the message under
        // CG_ERROR_SERVER_RETURN_INVALID_MESSAGE.
        if (err != null) {
            ((ResultCallback) SignDocHashActivity.getCallback()).reportError(err.errorCode, err.errorMessage);
        } else {
            ((ResultCallback) SignDocHashActivity.getCallback()).reportError(CGError.CG_ERROR_SERVER_RETURN_INVALID_MESSAGE, response);
        }
        activity.finishWithoutCallback();
    }

    /**
     * A transport failure with no RP answer is reported as CG_ERROR_CONNECT_FAILED.
     */
    @Override
    public void otherFailure(String error) {
        ((ResultCallback) SignDocHashActivity.getCallback()).reportError(CGError.CG_ERROR_CONNECT_FAILED, error);
        activity.finishWithoutCallback();
    }
}
