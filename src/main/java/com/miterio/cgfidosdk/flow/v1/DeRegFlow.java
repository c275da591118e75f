/*
 * Runs deregistration of one authenticator, named by its aaid, against a server, and reports the
 * outcome to the app's DeRegCallback. deRegister stores the request body, then picks a path by
 * sdkInfo.deregStrategy: it reports an auth status at once, or it launches a biometric activity
 * whose result returns through BiometricResultHandler, or it fetches UAF authentication requests
 * from the server, runs them on the CgFidoClient and posts the outcome back. Every report is a
 * JSON object holding deviceInfo, authenticatorInfo and transactionId, and the send helpers read
 * requestBody, so deRegister must run before them. When the UAF operation fails and sdkInfo allows
 * it, the app's own verification on the main thread decides which report is sent.
 */
package com.miterio.cgfidosdk.flow.v1;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.miterio.cgfidosdk.flow.FlowProcessor;
import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.msg.DeRegFail;
import com.miterio.cgfidosdk.msg.DeRegRequestBody;
import com.miterio.cgfidosdk.msg.DeRegSuccess;
import com.miterio.cgfidosdk.msg.SdkInfo;
import com.miterio.cgfidosdk.sdk.DeRegCallback;
import com.miterio.exception.CGError;
import com.miterio.fidouaf.client.msgs.DeregisterAuthenticator;
import com.miterio.fidouaf.client.msgs.uafrequest.AuthenticationRequest;
import com.miterio.fidouaf.client.msgs.uafrequest.DeregistrationRequest;
import com.miterio.fidouaf.sdk.CgFidoClient;
import com.miterio.fidouaf.sdk.DeRegisterCallback;
import com.miterio.fidouaf.sdk.UafOperationCallback;
import com.miterio.fidouaf.sdk.UafOperationResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mivivio.FixedDeRegCallback;
import rpflow.DeRegResultCallback;
import rpflow.UafFailCallback;
import rpflow.UafFlowBase;
import rpremote.AuthSender;
import rpremote.DeRegRemote;
import rpremote.ServerCallback;
import welrora.DeviceInfo;
import welrora.UafMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * The static getters let the anonymous and inner callbacks reach the flow's fields through
 * DeRegFlow.this.
 */
public final class DeRegFlow extends UafFlowBase {

    public final Context context;
    public final SdkInfo sdkInfo;
    public final DeRegRemote remote;
    public final AuthSender authSender;
    public final DeRegCallback callback;
    public final CgFidoClient client;

    /**
     * This is the only mutable field, and deRegister replaces it on each call. sendUafComplete
     * reads its userAccount, and sendAuthStatus and sendAuthResult pass it to authSender, so it
     * must be set before they run.
     */
    public DeRegRequestBody requestBody;

    public DeRegFlow(Context context, SdkInfo sdkInfo, DeRegRemote remote, AuthSender authSender, CgFidoClient client, DeRegCallback callback) {
        this.context = context;
        this.sdkInfo = sdkInfo;
        this.remote = remote;
        this.authSender = authSender;
        this.callback = callback;
        this.client = client;
    }

    public static CgFidoClient getClient(DeRegFlow deRegFlow) {
        return deRegFlow.client;
    }

    public static DeRegRequestBody getRequestBody(DeRegFlow deRegFlow) {
        return deRegFlow.requestBody;
    }

    public static DeRegCallback getCallback(DeRegFlow deRegFlow) {
        return deRegFlow.callback;
    }

    /**
     * A deregStrategy of 3 skips local verification and reports authResult true with
     * isAuthByCustomer false. A value of 2 shows the biometric activity. Any other value, for
     * example 0 or 1, takes the server round trip in the last branch.
     */
    public final void deRegister(String aaid, DeRegRequestBody requestBody) {
        // This check runs before requestBody is stored, because the branch below dereferences
        // sdkInfo. An early failure therefore leaves requestBody as it was.
        if (sdkInfo == null) {
            callback.fail(new DeRegFail(aaid, CGError.CG_ERROR_INVALID_PARAM, "sdk info 為空"));
            return;
        }

        // The field is stored before branching so that the send helpers and callbacks reached from
        // each path read this call's body.
        this.requestBody = requestBody;

        if (sdkInfo.deregStrategy == 3) {
            sendAuthStatus(false, aaid, requestBody.transactionId);
        } else if (sdkInfo.deregStrategy == 2) {
            // The activity reports its outcome back through the handler
            BiometricEmptyActivity.setCallback(new BiometricResultHandler(this, context));

            Intent intent = new Intent(context, BiometricEmptyActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
            // activity. SINGLE_TOP reuses the instance if it is already on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("aaid", aaid);
            intent.putExtra("transaction_id", requestBody.transactionId);

            context.startActivity(intent);
        } else {
            // This body asks the server for the authentication requests that this aaid and
            // transaction must satisfy.
            JsonObject requestJson = new JsonObject();
            requestJson.add("deviceInfo", DeviceInfo.get());
            requestJson.add("authenticatorInfo", UafMessages.authenticatorInfo(aaid));
            requestJson.addProperty("transactionId", requestBody.transactionId);

            remote.send(requestBody, UafMessages.gson.toJson(requestJson),
                    new ServerCallback() {
                        @Override
                        public void onSuccess(Object output) {
                            // The output is cast to BaseOperatorResult, whose uafRequest is
                            // expected to be a JSON array string of authentication requests.
                            BaseOperatorResult result = (BaseOperatorResult) output;
                            ArrayList<AuthenticationRequest> authenticationRequests = parseAuthRequests(DeRegFlow.this, result.getUafMessage().uafRequest);

                            // The requests are serialized back to a JSON array string and then
                            // wrapped, so "[{...}]" becomes {"uafProtocolMessage":"[{...}]"}, with
                            // the array held as an escaped string value.
                            final String uafProtocol = wrapProtocolMessage(UafMessages.gson.toJson(authenticationRequests));
                            getClient(DeRegFlow.this).uafOperation(
                                    uafProtocol, aaid, getRequestBody(DeRegFlow.this).transactionId,
                                    new UafCallback(aaid, getRequestBody(DeRegFlow.this).transactionId));
                        }

                        @Override
                        public void fail(int code, String message) {
                            // A server failure is passed to the app with the server's own code and
                            // message.
                            callback.fail(new DeRegFail(aaid, code, message));
                        }
                    });
        }
    }

    /**
     * The output must be a JSON array, or getAsJsonArray throws. Each element is mapped to one
     * DeregistrationRequest, in order. An empty array gives an empty list.
     */
    public static ArrayList<DeregistrationRequest> parseDeregRequests(DeRegFlow deRegFlow, String output) {
        ArrayList<DeregistrationRequest> deregistrationRequests = new ArrayList<>();
        JsonArray output_ja = JsonParser.parseString(output).getAsJsonArray();
        for (JsonElement requestJe : output_ja) {
            DeregistrationRequest deregistrationRequest = UafMessages.gson.fromJson(requestJe, DeregistrationRequest.class);
            deregistrationRequests.add(deregistrationRequest);
        }
        return deregistrationRequests;
    }

    /**
     * Reports a failed verification with authResult false. The FixedDeRegCallback is handed
     * errorCode and errMsg.
     */
    public static void sendAuthResult(DeRegFlow deRegFlow, String aaid, String transactionId, int errorCode, String errMsg, boolean is_auth_by_customer) {
        // authResult is always false here. Only the isAuthByCustomer flag differs between the
        // caller's two uses.
        JsonObject requestJson = new JsonObject();
        requestJson.add("deviceInfo", DeviceInfo.get());
        requestJson.add("authenticatorInfo", UafMessages.authenticatorInfo(aaid));
        requestJson.addProperty("transactionId", transactionId);
        requestJson.addProperty("isAuthByCustomer", is_auth_by_customer);
        requestJson.addProperty("authResult", false);

        // The report goes through authSender, not remote, which is the same channel that
        // sendAuthStatus uses.
        deRegFlow.authSender.send(
                deRegFlow.requestBody, UafMessages.gson.toJson(requestJson),
                new FixedDeRegCallback(deRegFlow, aaid, errorCode, errMsg));
    }

    /**
     * Reports a failed UAF operation to the server, carrying the client's errorCode and message
     * inside uafOperationResult. UafFailCallback receives the original result along with the aaid.
     */
    public static void sendUafResult(DeRegFlow deRegFlow, String aaid, String transactionId, UafOperationResult uafOperationResult, boolean is_auth_by_customer) {
        JsonObject requestJson = new JsonObject();
        requestJson.add("deviceInfo", DeviceInfo.get());
        requestJson.add("authenticatorInfo", UafMessages.authenticatorInfo(aaid));
        requestJson.add("uafOperationResult", UafFlowBase.operationResult(uafOperationResult.errorCode, uafOperationResult.message));
        requestJson.addProperty("transactionId", transactionId);
        requestJson.addProperty("isAuthByCustomer", is_auth_by_customer);

        deRegFlow.remote.sendResult(UafMessages.gson.toJson(requestJson),
                new UafFailCallback(deRegFlow, uafOperationResult, aaid));
    }

    /**
     * Used when the UAF operation failed but the app verified the user itself. It reports a
     * success result with isAuthByCustomer true.
     */
    public static void sendAuthApproved(DeRegFlow deRegFlow, String aaid, String transactionId) {
        JsonObject requestJson = new JsonObject();
        requestJson.add("deviceInfo", DeviceInfo.get());
        requestJson.add("authenticatorInfo", UafMessages.authenticatorInfo(aaid));
        requestJson.add("uafOperationResult", UafFlowBase.successResult());
        requestJson.addProperty("transactionId", transactionId);
        requestJson.addProperty("isAuthByCustomer", true);

        deRegFlow.remote.sendResult(UafMessages.gson.toJson(requestJson),
                new DeRegResultCallback(deRegFlow, aaid, transactionId, true));
    }

    /**
     * Builds on UafMessages.buildOperation with the stored userAccount and the client's
     * uafMessage, then marks the operation as a success that was not verified by the customer.
     */
    public static void sendUafComplete(DeRegFlow deRegFlow, String aaid, String transactionId, UafOperationResult uafOperationResult) {
        JsonObject requestJson = UafMessages.buildOperation(deRegFlow.requestBody.userAccount, uafOperationResult.uafMessage);
        requestJson.add("deviceInfo", DeviceInfo.get());
        requestJson.add("authenticatorInfo", UafMessages.authenticatorInfo(aaid));
        requestJson.add("uafOperationResult", UafFlowBase.successResult());
        requestJson.addProperty("transactionId", transactionId);
        requestJson.addProperty("isAuthByCustomer", false);

        deRegFlow.remote.sendResult(UafMessages.gson.toJson(requestJson),
                new DeRegResultCallback(deRegFlow, aaid, transactionId, false));
    }

    /**
     * Reports a positive verification with authResult true. The flag is false for strategy 3 and
     * for a biometric success, and true when the app approved the user after a biometric failure.
     */
    public final void sendAuthStatus(boolean is_auth_by_customer, final String aaid, final String transactionId) {
        JsonObject requestJson = new JsonObject();
        requestJson.add("deviceInfo", DeviceInfo.get());
        requestJson.add("authenticatorInfo", UafMessages.authenticatorInfo(aaid));
        requestJson.addProperty("transactionId", transactionId);
        requestJson.addProperty("isAuthByCustomer", is_auth_by_customer);
        requestJson.addProperty("authResult", true);

        authSender.send(
                requestBody, UafMessages.gson.toJson(requestJson),
                new AuthStatusCallback(this, aaid, transactionId));
    }

    /**
     * Parses the same way as parseDeregRequests, but each element becomes an
     * AuthenticationRequest. A non-array input throws, and an empty array yields an empty list.
     */
    public static ArrayList<AuthenticationRequest> parseAuthRequests(DeRegFlow deRegFlow, String output) {
        ArrayList<AuthenticationRequest> authenticationRequests = new ArrayList<>();
        JsonArray output_ja = JsonParser.parseString(output).getAsJsonArray();
        for (JsonElement requestJe : output_ja) {
            AuthenticationRequest authRequest = UafMessages.gson.fromJson(requestJe, AuthenticationRequest.class);
            authenticationRequests.add(authRequest);
        }
        return authenticationRequests;
    }

    /**
     * The argument is stored as a string property, not as nested JSON. For example, "[]" becomes
     * {"uafProtocolMessage":"[]"}.
     */
    public static String wrapProtocolMessage(String uafProtocol) {
        JsonObject wrapUaf = new JsonObject();
        wrapUaf.addProperty("uafProtocolMessage", uafProtocol);
        return wrapUaf.toString();
    }

    /**
     * Receives the client's outcome for the authentication step started in deRegister. As an inner
     * class it reads the flow's sdkInfo, context and callback.
     */
    public final class UafCallback implements UafOperationCallback {

        public final String aaid;
        public final String transactionId;

        public UafCallback(String aaid, String transactionId) {
            this.aaid = aaid;
            this.transactionId = transactionId;
        }

        @Override
        public void onOperationComplete(UafOperationResult uafOperationResult) {
            sendUafComplete(DeRegFlow.this, aaid, transactionId, uafOperationResult);
        }

        @Override
        public void onOperationFailed(final UafOperationResult uafOperationResult) {
            // Without customer verification the failure goes straight to the server. With it, the
            // app's answer chooses between an approval report and the failure report.
            if (sdkInfo.isAvailableAuthDeregByCustomer) {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                // Let the app verify the user itself on the main thread
                Handler handler = new Handler(context.getMainLooper());
                // The handler is bound to the main looper, so customAuthVerified runs on the main
                // thread whatever thread delivered the failure.
                handler.post(() -> callback.customAuthVerified(
                        new FlowProcessor<>(isVerified -> {
                            if (isVerified) {
                                sendAuthApproved(DeRegFlow.this, aaid, transactionId);
                            } else {
                                // A refusal still reports the client's original error, but with
                                // isAuthByCustomer true.
                                sendUafResult(DeRegFlow.this, aaid, transactionId, uafOperationResult, true);
                            }
                        })));
            } else {
                sendUafResult(DeRegFlow.this, aaid, transactionId, uafOperationResult, false);
            }
        }
    }

    /**
     * Receives the client's outcome for a deregistration operation. It reports success directly,
     * or on failure it falls back to client.deregister using appId and the stored userAccount.
     */
    public final class DeRegOperationCallback implements UafOperationCallback {

        public final String aaid;
        public final String transactionId;
        public final List<DeregisterAuthenticator> deregisterAuthenticators;
        /** The dereg request's appID, under which the client stored the registration. */
        public String appId;

        public DeRegOperationCallback(final String aaid, final String transactionId, final List<DeregisterAuthenticator> deregisterAuthenticators) {
            this.aaid = aaid;
            this.transactionId = transactionId;
            this.deregisterAuthenticators = deregisterAuthenticators;
        }

        @Override
        public void onOperationComplete(UafOperationResult uafOperationResult) {
            // A success returns the authenticators captured at construction, not data taken from
            // uafOperationResult.
            callback.success(new DeRegSuccess(aaid, transactionId, deregisterAuthenticators));
        }

        @Override
        public void onOperationFailed(UafOperationResult uafOperationResult) {
            // Fall back to removing the registration locally
            getClient(DeRegFlow.this).deregister(appId, getRequestBody(DeRegFlow.this).userAccount, aaid, new DeRegisterCallback() {
                @Override
                public void onDeRegisterFailed(int errorCode, String message) {
                    // The fallback's own error code and message replace those of the failed
                    // operation.
                    callback.fail(new DeRegFail(aaid, errorCode, message));
                }

                @Override
                public void onDeRegisterComplete() {
                    // If the fallback succeeds, the app sees the same DeRegSuccess as on the
                    // direct path, so it cannot tell which route removed the registration.
                    callback.success(new DeRegSuccess(aaid, transactionId, deregisterAuthenticators));
                }
            });
        }
    }

}
