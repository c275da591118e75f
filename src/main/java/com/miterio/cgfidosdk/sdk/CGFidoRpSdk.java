/*
 * Holds the Context, FIDO client and server manager that every flow shares, and each public method
 * starts one flow with them. register nests one callback per step, so each step runs only after
 * the previous one succeeds, and any failure goes straight to the caller's callback. authenticate
 * and deRegister hand the work to AuthFlow and DeRegFlow, deRegister only after fetching SdkInfo.
 * signDocHash passes its work to SignDocHashActivity through static fields and intent extras, and
 * its result returns through SendHashCallback.
 */
package com.miterio.cgfidosdk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.miterio.cgfidosdk.flow.v1.DeRegFlow;
import com.miterio.cgfidosdk.flow.v1.Logger;
import com.miterio.cgfidosdk.flow.v1.SignDocHashActivity;
import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.model.DeviceBindingOperatorResult;
import com.miterio.cgfidosdk.model.ServerErrorResponse;
import com.miterio.cgfidosdk.msg.AuthRequestBody;
import com.miterio.cgfidosdk.msg.DeRegFail;
import com.miterio.cgfidosdk.msg.DeRegRequestBody;
import com.miterio.cgfidosdk.msg.RegRequestBody;
import com.miterio.cgfidosdk.msg.SdkInfo;
import com.miterio.cgfidosdk.net.IServerManager;
import com.miterio.exception.CGError;
import com.miterio.fidouaf.sdk.CgFidoClient;
import com.miterio.fidouaf.sdk.UafOperationCallback;
import com.miterio.fidouaf.sdk.UafOperationResult;
import com.miterio.fidouaf.util.ServerManagerCallBack;

import fido_rp_operator.Operator;
import mivivio.AuthFlow;
import telvilix.DeRegisterAuthFlow;
import telvilix.DeRegisterRequestFlow;
import telvilix.OperatorCallback;
import telvilix.RegisterFlow;
import telvilix.ServerResponseParser;
import welrora.DeviceInfo;
import welrora.UafMessages;

/**
 * Starts the RP flows: each runs its exchanges with the RP server and hands the UAF requests to
 * the FIDO client in between.
 */
public final class CGFidoRpSdk {
    public final Context context;
    public final CgFidoClient client;
    public final IServerManager serverManager;

    public CGFidoRpSdk(Context context, CgFidoClient client, IServerManager serverManager) {
        this.context = context;
        this.client = client;
        this.serverManager = serverManager;
        // A release build of the app logs nothing.
        Logger.LOG.detectDebug(context);
    }

    /**
     * Device binding, then the registration request, the client's registration and its response.
     */
    public void register(String aaid, RegRequestBody body, OperatorCallback<BaseOperatorResult> callback) {
        RegisterFlow flow = new RegisterFlow(serverManager);
        JsonObject request = new JsonObject();
        request.add("deviceInfo", DeviceInfo.get());
        request.add("authenticatorInfo", UafMessages.authenticatorInfo(aaid));
        request.add("userInfo", UafMessages.userInfo(body.userAccount));
        request.addProperty("transactionId", body.transactionId);
        // One JSON body, holding device, authenticator and user info plus the transactionId, is
        // serialized once and sent both for device binding and for the registration request.
        String json = UafMessages.gson.toJson(request);
        flow.deviceBinding(body, json, new OperatorCallback<DeviceBindingOperatorResult>() {
            @Override
            public void success(DeviceBindingOperatorResult binding) {
                // The registration request is sent only after device binding succeeds.
                flow.requestRegister(body, json, new OperatorCallback<BaseOperatorResult>() {
                    @Override
                    public void success(BaseOperatorResult result) {
                        // AuthFlow.wrapUafMessage wraps the RP's uafRequest text, and the FIDO
                        // client runs it under the same aaid and transactionId.
                        client.uafOperation(AuthFlow.wrapUafMessage(result.getUafMessage().uafRequest), aaid, body.transactionId,
                                new UafOperationCallback() {
                                    @Override
                                    public void onOperationComplete(UafOperationResult operationResult) {
                                        // The response body is rebuilt from the user account and
                                        // the client's uafMessage, with device info, authenticator
                                        // info and transactionId added again, so the RP gets the
                                        // same context as in the request.
                                        JsonObject response = UafMessages.buildOperation(body.userAccount, operationResult.uafMessage);
                                        response.add("deviceInfo", DeviceInfo.get());
                                        response.add("authenticatorInfo", UafMessages.authenticatorInfo(aaid));
                                        response.addProperty("transactionId", body.transactionId);
                                        // The caller's callback receives the RP's answer to this
                                        // post, which ends the chain.
                                        flow.sendRegisterResponse(UafMessages.gson.toJson(response), callback);
                                    }

                                    @Override
                                    public void onOperationFailed(UafOperationResult operationResult) {
                                        // UafMessages.mapErrorCode translates the client's error
                                        // code, and CGError supplies the message for that
                                        // translated code.
                                        int errorCode = UafMessages.mapErrorCode(operationResult.errorCode);
                                        callback.fail(errorCode, CGError.getErrorMessage(errorCode));
                                    }
                                });
                    }

                    @Override
                    public void fail(int errorCode, String errorMessage) {
                        // A failed registration request stops the chain with the RP's code and
                        // message.
                        callback.fail(errorCode, errorMessage);
                    }
                });
            }

            @Override
            public void fail(int errorCode, String errorMessage) {
                // A failed binding stops the chain before any registration request is sent.
                callback.fail(errorCode, errorMessage);
            }
        });
    }

    public void authenticate(String aaid, AuthRequestBody body, AuthCallback callback) {
        // Each call builds a new AuthFlow with an Operator over the same server manager; results
        // reach the AuthCallback through that flow.
        new AuthFlow(new Operator(serverManager), client, callback).authenticate(aaid, body);
    }

    /**
     * Reads the RP's SdkInfo, which chooses how the user is verified, then runs DeRegFlow.
     */
    public void deRegister(String aaid, DeRegRequestBody body, DeRegCallback callback) {
        serverManager.getSdkInfo(new ServerManagerCallBack() {
            @Override
            public void responseSuccess(String response) {
                // Both sub-flows are created fresh for each deregistration and share the same
                // server manager.
                SdkInfo sdkInfo = UafMessages.gson.fromJson(response, SdkInfo.class);
                new DeRegFlow(context, sdkInfo, new DeRegisterAuthFlow(serverManager), new DeRegisterRequestFlow(serverManager),
                        client, callback).deRegister(aaid, body);
            }

            @Override
            public void responseError(String response) {
                ServerErrorResponse err = ServerResponseParser.parseServerError(response);
                // If the error body cannot be parsed, the raw response is reported under
                // CG_ERROR_SERVER_RETURN_INVALID_MESSAGE, the same fallback SendHashCallback uses.
                if (err != null) callback.fail(new DeRegFail(aaid, err.errorCode, err.errorMessage));
                else callback.fail(new DeRegFail(aaid, CGError.CG_ERROR_SERVER_RETURN_INVALID_MESSAGE, response));
            }

            @Override
            public void otherFailure(String error) {
                // A transport failure before any answer is reported as CG_ERROR_CONNECT_FAILED.
                callback.fail(new DeRegFail(aaid, CGError.CG_ERROR_CONNECT_FAILED, error));
            }
        });
    }

    /**
     * Signs a Base64 document hash with the biometric authenticator's key in SignDocHashActivity
     * and posts the signature; appId is the one the key was registered under.
     */
    public void signDocHash(String appId, AuthRequestBody body, String docId, String docHash, boolean isAllowWeakType,
                            SignDocHashFlow.ResultCallback callback) {
        // The callback and server manager sit in static fields of SignDocHashActivity and must be
        // set before the activity starts; a second call overwrites what an earlier one set, and
        // SendHashCallback later reads the callback from there.
        SignDocHashActivity.setCallback(callback);
        SignDocHashActivity.serverManager = serverManager;
        Intent intent = new Intent(context, SignDocHashActivity.class)
                .putExtra("token", body.token)
                .putExtra("app_id", appId)
                .putExtra("transaction_id", body.transactionId)
                .putExtra("user_account", body.userAccount)
                .putExtra("doc_hash", docHash)
                .putExtra("doc_id", docId)
                .putExtra("is_allow_weak_type", isAllowWeakType);
        // Starting an activity from a non-Activity context, such as the application context,
        // requires FLAG_ACTIVITY_NEW_TASK; an Activity context starts it in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static final class SignDocHashFlow {
        /**
         * SendHashCallback casts SignDocHashActivity.getCallback() to this type, so the callback
         * passed to signDocHash must implement it; reportSuccess receives the RP's raw response
         * body.
         */
        public interface ResultCallback extends SignDocHashActivity.SignCallback {
            void reportSuccess(String response);

            void reportError(int errorCode, String errorMessage);
        }
    }
}
