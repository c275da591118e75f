/*
 * Runs as the client side of a FIDO UAF request. It reads the request from the launching intent,
 * answers it through one of the static SDK callbacks, and then finishes its own task. onCreate
 * resolves the caller's facet ID and checks the intent. processIntentExtras then branches on the
 * UAFIntentType extra: policy check, discovery, or a full operation. For an operation,
 * processUafOperation parses and validates the JSON request array, picks the 1.1 or 1.0 request,
 * selects an authenticator and hands the work to a registration, authentication or deregistration
 * handler. Those handlers reply through AsmCallback instances defined here, which end in
 * sendResult. The static registry and callbacks must be assigned before the activity starts.
 */
package com.miterio.fidouaf.client;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.authenticator.msgs.response.AuthenticateOut;
import com.miterio.fidouaf.authenticator.msgs.response.RegisterOut;
import com.miterio.fidouaf.client.msgs.DiscoveryData;
import com.miterio.fidouaf.client.msgs.Policy;
import com.miterio.fidouaf.client.msgs.UAFIntentType;
import com.miterio.fidouaf.client.msgs.UAFMessage;
import com.miterio.fidouaf.client.msgs.uafrequest.AuthenticationRequest;
import com.miterio.fidouaf.client.msgs.uafrequest.BaseUafRequest;
import com.miterio.fidouaf.client.msgs.uafrequest.DeregistrationRequest;
import com.miterio.fidouaf.client.msgs.uafrequest.RegistrationRequest;
import com.miterio.fidouaf.general.msgs.Extension;
import com.miterio.fidouaf.general.msgs.Version;
import com.miterio.fidouaf.sdk.CheckPolicyCallback;
import com.miterio.fidouaf.sdk.CheckPolicyResult;
import com.miterio.fidouaf.sdk.DiscoverCallback;
import com.miterio.fidouaf.sdk.DiscoverResult;
import com.miterio.fidouaf.sdk.UafOperationCallback;
import com.miterio.fidouaf.sdk.UafOperationResult;
import com.miterio.fidouaf.sdk.UafOperationWithoutAaidCallback;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.asm.AsmCallback;
import app.asm.AuthenticatorRegistry;
import app.asm.FidoAuthenticator;

import applog.manager.LogManager;

import facets.ClientUtil;

import fido.registration.AuthenticationHandler;
import fido.registration.DeregistrationHandler;
import fido.registration.RegistrationProcessor;

import fido.security.MessageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FidoClientActivity extends AppCompatActivity {

    /**
     * These static callbacks connect the SDK caller to this activity. sendResult invokes the one
     * that matches the result type and then sets it to null, so each assignment is used for at
     * most one result.
     */
    public static UafOperationCallback operationCallback;
    /**
     * Used only when operationCallback is null. Unlike operationCallback, it also receives
     * selectedAaid alongside the result.
     */
    public static UafOperationWithoutAaidCallback operationWithoutAaidCallback;
    public static DiscoverCallback discoverCallback;
    public static CheckPolicyCallback checkPolicyCallback;
    /**
     * Every branch reads this registry of allowed authenticators without a null check: policy
     * checks, discovery, authenticator selection and extension checks.
     */
    public static AuthenticatorRegistry authenticatorRegistry;
    /**
     * The flattened name of this activity's component. It is copied into every result object that
     * sendResult builds.
     */
    public String componentName = null;
    /**
     * The facet ID of this package, as computed by ClientUtil. If it is null, the request fails
     * with GET_FACET_ID_FAIL before any parsing happens.
     */
    public String facetId = null;
    /**
     * The handlers are kept in fields so that the anonymous ASM callbacks can reach the same
     * handler instance when the asynchronous response arrives.
     */
    public RegistrationProcessor registration;
    public AuthenticationHandler authentication;
    public DeregistrationHandler deregistration;
    /**
     * The AAID of the current operation, which operationWithoutAaidCallback receives. It stays
     * empty until an authenticator is chosen, and stays empty for a deregistration that lists no
     * authenticators.
     */
    public String selectedAaid = "";


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops a touch outside the activity from finishing it before any result has been
        // delivered.
        setFinishOnTouchOutside(false);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Computed before the facet check so that even the earliest failure result carries the
        // component name.
        componentName = new ComponentName(getApplicationContext(), FidoClientActivity.class).flattenToString();
        this.facetId = ClientUtil.getFacetId(this.getApplicationContext(), this.getPackageName());
        LogManager.debug("facetId: " + this.facetId);
        if (facetId == null) {
            LogManager.error("get facet id fail");
            // ClientUtil.toIntentType may yield null here. In that case sendResult infers the
            // result type from whichever static callback is set.
            sendResult(ClientUtil.toIntentType(intent), ErrorCode.GET_FACET_ID_FAIL, null);
            return;
        }

        if (ClientUtil.hasUafExtras(intent) && extras != null) {
            LogManager.debug("validate request intent success");

            // Any exception thrown while dispatching ends as INVALID_PARAMETER. This includes an
            // unknown UAFIntentType name, which makes valueOf throw IllegalArgumentException.
            try {
                processIntentExtras(extras);
            } catch (Exception e) {
                LogManager.error("Error while processing UAF request: " + e);
                sendResult(ClientUtil.toIntentType(intent), ErrorCode.INVALID_PARAMETER, null);
            }
        } else {
            LogManager.error("validate request intent fail");
            sendResult(ClientUtil.toIntentType(intent), ErrorCode.PROTOCOL_ERROR, null);
        }
    }

    public final void processIntentExtras(Bundle extras) throws Exception {
        String uafIntentTypeString = extras.getString("UAFIntentType");
        LogManager.debug("uafIntentTypeString: " + uafIntentTypeString);
        if (uafIntentTypeString == null) {
            throw new Exception("UAFIntentType is null");
        }
        // The extra must exactly match an enum constant name; valueOf is case sensitive.
        UAFIntentType uafIntentType = UAFIntentType.valueOf(uafIntentTypeString);
        switch (uafIntentType) {
            case CHECK_POLICY:
                LogManager.debug("UAFIntentType CHECK_POLICY");
                // CHECK_POLICY reports NO_ERROR when the request carries no policy or when at
                // least one allowed authenticator satisfies it.
                String message = extras.getString("message");

                LogManager.debug("processCheckPolicyRequest: " + message);

                if (message == null) {
                    sendResult(UAFIntentType.CHECK_POLICY_RESULT, ErrorCode.PROTOCOL_ERROR, null);
                    return;
                }

                String uafProtocolOperation = "";
                // The UAF message wraps uafProtocolMessage, which is expected to be a JSON array
                // of requests.
                UAFMessage uafMessage = (UAFMessage) MessageUtils.parseUafMessage(message);
                if (uafMessage != null) {
                    uafProtocolOperation = uafMessage.uafProtocolMessage;
                } else {
                    LogManager.error("convert message and check fail");
                    sendResult(UAFIntentType.CHECK_POLICY_RESULT, ErrorCode.INVALID_PARAMETER, null);
                    return;
                }
                List<BaseUafRequest> requests = parseUafRequests(uafProtocolOperation);
                if (requests.isEmpty()) {
                    LogManager.error("uaf request is empty");
                    sendResult(UAFIntentType.CHECK_POLICY_RESULT, ErrorCode.PROTOCOL_ERROR, null);
                    return;
                }
                Policy policy = null;
                // Only the first request's operation and policy are examined here. Unlike
                // processUafOperation, this does not prefer the version 1.1 request.
                switch (requests.get(0).header.op) {
                    case Reg:
                        policy = ((RegistrationRequest) requests.get(0)).policy;
                        break;
                    case Auth:
                        policy = ((AuthenticationRequest) requests.get(0)).policy;
                        break;
                    case Dereg:
                        // ignore policy
                        break;
                    default:
                        sendResult(UAFIntentType.CHECK_POLICY_RESULT, ErrorCode.INVALID_PARAMETER, null);
                        return;
                }
                // A missing appID is matched as an empty string.
                String appId = requests.get(0).header.appID;
                if (appId == null) {
                    appId = "";
                }

                // Dereg always reaches this point with a null policy, so a deregistration policy
                // check always succeeds.
                if (policy == null) {
                    sendResult(UAFIntentType.CHECK_POLICY_RESULT, ErrorCode.NO_ERROR, null);
                    return;
                }

                // One matching authenticator is enough; the loop returns on the first match.
                for (FidoAuthenticator auth : authenticatorRegistry.getAllowedAuthenticatorsMap().values()) {
                    if (auth.hasPreferredAuthenticator(policy, appId)) {
                        sendResult(UAFIntentType.CHECK_POLICY_RESULT, ErrorCode.NO_ERROR, null);
                        return;
                    }
                }

                sendResult(UAFIntentType.CHECK_POLICY_RESULT, ErrorCode.NO_SUITABLE_AUTHENTICATOR, null);
                return;
            case DISCOVER:
                LogManager.debug("UAFIntentType DISCOVER");
                // Discovery lists every allowed authenticator regardless of policy.
                List<Authenticator> authenticatorInfos = new ArrayList<>();
                for (FidoAuthenticator item : authenticatorRegistry.getAllowedAuthenticatorsMap().values()) {
                    authenticatorInfos.add(item.getAuthenticator());
                }

                // The data advertises supported versions 1.1 and 1.0 and a current version of 1.1.
                // The literal string argument is passed through unchanged.
                DiscoveryData data = new DiscoveryData(Arrays.asList(new Version((short) 1, (short) 1), new Version((short) 1, (short) 0)), "changing", new Version((short) 1, (short) 1), authenticatorInfos);

                String discoverMessage = MessageUtils.gson.toJson(data);

                sendResult(UAFIntentType.DISCOVER_RESULT, ErrorCode.NO_ERROR, discoverMessage);
                return;
            case UAF_OPERATION:
                LogManager.debug("UAFIntentType UAF_OPERATION");
                // Both channelBindings and message are required. If either is missing, the result
                // is PROTOCOL_ERROR.
                String channelBinding = extras.getString("channelBindings");
                String uafMessageJson = extras.getString("message");
                // Defaults to false when the extra is absent, and is forwarded unchanged to
                // whichever handler runs.
                boolean skipTrustedFacetValidation = extras.getBoolean("skipTrustedFacetValidation", false);
                LogManager.debug("start do uaf operation\n"
                        + "    [channel binding]:" + channelBinding + "\n"
                        + "    [message]:" + uafMessageJson + "\n"
                        + "    [skipTrustedFacetValidation]:" + skipTrustedFacetValidation);
                if (channelBinding != null && uafMessageJson != null) {
                    try {
                        UAFMessage uafMessageObject = (UAFMessage) MessageUtils.parseUafMessage(uafMessageJson);
                        LogManager.debug("UAFMessage: " + MessageUtils.gson.toJson(uafMessageObject));
                        if (uafMessageObject == null) {
                            LogManager.error("convert message to uaf message object fail");
                            sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.PROTOCOL_ERROR, null);
                            return;
                        }
                        String uafProtocolMessage = uafMessageObject.uafProtocolMessage;
                        // A null protocol message becomes an empty string. This leads to an empty
                        // request list, which processUafOperation rejects with PROTOCOL_ERROR.
                        if (uafProtocolMessage == null) {
                            uafProtocolMessage = "";
                        }
                        LogManager.debug("uaf protocol message: " + uafProtocolMessage);

                        // Falls back to "none" only when the key is absent. A key that is present
                        // but holds null passes null on.
                        String transactionId = "none";
                        if (extras.containsKey("transaction_id")) {
                            transactionId = extras.getString("transaction_id");
                        }
                        processUafOperation(uafProtocolMessage, channelBinding, transactionId, skipTrustedFacetValidation);
                        return;
                    } catch (Exception e) {
                        LogManager.error("Error while processing UAF request: " + e);
                        sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.PROTOCOL_ERROR, null);
                        return;
                    }
                } else {
                    LogManager.error("channelBinding and message are required");
                    sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.PROTOCOL_ERROR, null);
                    return;
                }
            default:
                // Reached when a result-type constant such as DISCOVER_RESULT arrives as a
                // request. onCreate catches the thrown exception and reports INVALID_PARAMETER.
                LogManager.error("UAFIntentType" + uafIntentType + " is not support");
                throw new Exception("UAFIntentType " + uafIntentType + " is not support");
        }
    }

    /**
     * Returns before the operation completes. For Reg and Auth it starts authenticator selection;
     * for Dereg it calls the handler directly. The final result reaches the caller later, through
     * the AsmCallback or selection callbacks, which call sendResult.
     */
    public final void processUafOperation(String uafMessage, String channelBinding, String transactionId, final Boolean skipTrustedFacetValidation) {
        List<BaseUafRequest> requests = parseUafRequests(uafMessage);
        LogManager.debug("requests: " + MessageUtils.gson.toJson(requests));
        Map<String, List<BaseUafRequest>> requestsByVersion = new HashMap<>();
        for (BaseUafRequest request : requests) {
            // The key concatenates the major and minor numbers as strings, so version 1.1 gives
            // "11" and 1.0 gives "10". Two requests with the same version therefore land in the
            // same list.
            String versionKey = "" + request.header.upv.major + request.header.upv.minor;
            if (requestsByVersion.containsKey(versionKey)) {
                requestsByVersion.get(versionKey).add(request);
            } else {
                List<BaseUafRequest> requests_list = new ArrayList<>();
                requests_list.add(request);
                requestsByVersion.put(versionKey, requests_list);
            }
        }
        // verify requests: at most one per protocol version, and the lengths of appID, serverData and extension ids
        boolean isValidUafRequests = true;
        // Each version may appear at most once. Within a request, appID may be at most 512
        // characters, serverData must be 1 to 1536 characters, and every extension id must be 1 to
        // 32 characters. For example, an array holding two 1.0 requests is rejected.
        for (List<BaseUafRequest> requestList : requestsByVersion.values()) {
            if (requestList.size() <= 1) {
                for (BaseUafRequest request : requestList) {
                    if (request.header.appID != null) {
                        if (request.header.appID.length() > 512) {
                            isValidUafRequests = false;
                            break;
                        }
                    }
                    if (request.header.serverData != null) {
                        if (request.header.serverData.length() > 1536 || request.header.serverData.length() < 1) {
                            isValidUafRequests = false;
                            break;
                        }
                    }
                    if (request.header.exts != null) {
                        for (Extension ext : request.header.exts) {
                            if (ext.id.length() > 32 || ext.id.isEmpty()) {
                                isValidUafRequests = false;
                                break;
                            }
                        }
                    }
                }
            } else {
                isValidUafRequests = false;
                break;
            }
        }
        LogManager.debug("requests isValidUafRequests: " + isValidUafRequests);
        // An empty array is also rejected here, because parsing failures yield an empty list
        // rather than an exception.
        if (requests.isEmpty() || !isValidUafRequests) {
            LogManager.error("uaf request is empty or not valid " + uafMessage);
            sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.PROTOCOL_ERROR, null);
            return;
        }

        // Guards callers that reach this public method without passing through onCreate's facet
        // check.
        if (this.facetId == null) {
            LogManager.error("facetId is null");
            sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.GET_FACET_ID_FAIL, null);
            return;
        }

        // The first request's operation decides the branch. parseUafRequests has already typed
        // every element by that same operation, which makes the casts below consistent.
        switch (requests.get(0).header.op) {
            case Reg:
                // onSuccess reads the registration field, so that field must still hold this
                // processor when the ASM response arrives.
                this.registration = new RegistrationProcessor(this.facetId, channelBinding, authenticatorRegistry,
                        FidoClientActivity.this, new AsmCallback<RegisterOut>() {
                    @Override
                    public void onSuccess(AsmResponse<RegisterOut> registerOutAsmResponse) {
                        Gson gson = MessageUtils.gson;
                        // Serialising responseData to JSON and reading it back converts whatever
                        // runtime form it has into a RegisterOut.
                        RegisterOut registerOut = gson.fromJson(gson.toJson(registerOutAsmResponse.responseData), RegisterOut.class);
                        if (registerOut == null) {
                            // A response that converts to null is thrown as an exception from
                            // inside the callback, not reported through sendResult.
                            throw new IllegalArgumentException("Response Data must not be empty");
                        }
                        registration.processAsmResponse(registerOut, registerOutAsmResponse.exts);
                    }

                    @Override
                    public void onFailure(AsmResponse<String> failedResponse) {
                        LogManager.error("reg fail: " + failedResponse.statusCode);

                        // The ASM status code is mapped through ErrorCode.get. The raw
                        // responseData becomes the message that sendResult wraps in JSON.
                        sendResult(UAFIntentType.UAF_OPERATION_RESULT,
                                convertStatusCodeToErrorCode(failedResponse.statusCode), failedResponse.responseData);
                    }
                });

                // choosing preferred request
                final RegistrationRequest registrationRequest = (RegistrationRequest) findPreferredRequest(requests);

                // The preferred request's policy and appID drive the filtering. An "aaid" intent
                // extra bypasses the filtering entirely.
                selectAuthenticator(new AuthenticatorSelectCallback() {
                    @Override
                    public void onNoAuthenticatorAvailable() {
                        LogManager.error("available authenticator is empty");
                        // Takes the result type from the intent rather than using
                        // UAF_OPERATION_RESULT directly.
                        sendResult(ClientUtil.toIntentType(getIntent()), ErrorCode.NO_SUITABLE_AUTHENTICATOR, null);
                    }

                    @Override
                    public void onAaidSelected(String aaid) {
                        // Recorded before the extension check, so even an INVALID_PARAMETER
                        // failure reports this AAID to operationWithoutAaidCallback.
                        setSelectedAaid(FidoClientActivity.this, aaid);
                        // The chosen authenticator must support every extension marked
                        // fail_if_unknown; otherwise the request fails with INVALID_PARAMETER.
                        if (checkExtensions(FidoClientActivity.this, aaid, registrationRequest)) {
                            registration.processRequests(aaid, registrationRequest, transactionId, skipTrustedFacetValidation);
                        } else {
                            LogManager.error("extensions is not valid" + MessageUtils.gson.toJson(registrationRequest));
                            sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.INVALID_PARAMETER, null);
                        }
                    }

                    @Override
                    public void onCancel() {
                        LogManager.error("user cancel select authenticator");
                        sendResult(ClientUtil.toIntentType(getIntent()), ErrorCode.USER_CANCELLED, null);
                    }
                }, registrationRequest.policy, registrationRequest.header.appID);
                break;
            case Auth:
                LogManager.debug("process auth request");
                // Authentication follows the same pattern as registration: build the handler with
                // a callback, choose the preferred request, select an authenticator, then check
                // extensions.
                this.authentication = new AuthenticationHandler(this.facetId, channelBinding, authenticatorRegistry, FidoClientActivity.this,
                        new AsmCallback<AuthenticateOut>() {
                    @Override
                    public void onSuccess(AsmResponse<AuthenticateOut> authenticateOutAsmResponse) {
                        Gson gson = MessageUtils.gson;
                        // The same JSON round trip as in registration, here producing an
                        // AuthenticateOut.
                        AuthenticateOut authenticateOut = gson.fromJson(gson.toJson(authenticateOutAsmResponse.responseData), AuthenticateOut.class);
                        if (null == authenticateOut) {
                            throw new IllegalArgumentException("Response Data must not be empty");
                        }
                        authentication.sendAuthenticationResponse(authenticateOut, authenticateOutAsmResponse.exts);
                    }

                    @Override
                    public void onFailure(AsmResponse<String> failedResponse) {
                        LogManager.error("auth fail: " + failedResponse.statusCode);

                        sendResult(UAFIntentType.UAF_OPERATION_RESULT,
                                convertStatusCodeToErrorCode(failedResponse.statusCode), failedResponse.responseData);
                    }
                });

                // choosing preferred request
                final AuthenticationRequest authenticationRequest = (AuthenticationRequest) findPreferredRequest(requests);
                // Selection uses the authentication request's own policy and appID. A single
                // matching authenticator is chosen without showing a dialog.
                selectAuthenticator(new AuthenticatorSelectCallback() {
                    @Override
                    public void onNoAuthenticatorAvailable() {
                        LogManager.error("available authenticator is empty");
                        sendResult(ClientUtil.toIntentType(getIntent()), ErrorCode.NO_SUITABLE_AUTHENTICATOR, null);
                    }

                    @Override
                    public void onAaidSelected(String aaid) {
                        setSelectedAaid(FidoClientActivity.this, aaid);
                        // The transaction ID and skipTrustedFacetValidation flag pass through
                        // unchanged to the handler.
                        if (checkExtensions(FidoClientActivity.this, aaid, authenticationRequest)) {
                            authentication.processAuthenticationRequest(aaid, authenticationRequest, transactionId, skipTrustedFacetValidation);
                        } else {
                            LogManager.error("extensions is not valid" + MessageUtils.gson.toJson(authenticationRequest));
                            sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.INVALID_PARAMETER, null);
                        }
                    }

                    @Override
                    public void onCancel() {
                        LogManager.error("select authenticator user cancel");
                        sendResult(ClientUtil.toIntentType(getIntent()), ErrorCode.USER_CANCELLED, null);

                    }
                }, authenticationRequest.policy, authenticationRequest.header.appID);
                break;
            case Dereg:
                LogManager.debug("process dereg request");
                // Deregistration takes no channel binding. Its success result is the literal
                // "[{}]", which sendResult wraps as the uafProtocolMessage.
                this.deregistration = new DeregistrationHandler(this.facetId, authenticatorRegistry, FidoClientActivity.this, new AsmCallback<Void>() {
                    @Override
                    public void onSuccess(AsmResponse<Void> result) {
                        deregistration.activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.NO_ERROR, "[{}]");
                    }

                    @Override
                    public void onFailure(AsmResponse<String> failedResponse) {
                        LogManager.error("de reg fail: " + failedResponse.statusCode);

                        sendResult(UAFIntentType.UAF_OPERATION_RESULT,
                                convertStatusCodeToErrorCode(failedResponse.statusCode), failedResponse.responseData);
                    }
                });

                // Returns null when no 1.1 or 1.0 request exists; for example, an array with a
                // single 1.2 request.
                DeregistrationRequest deregistrationRequest = (DeregistrationRequest) findPreferredRequest(requests);
                if (deregistrationRequest == null) {
                    LogManager.error("de reg request is null, uafMessage: " + uafMessage);
                    sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.INVALID_PARAMETER, null);
                    return;
                }
                if (deregistrationRequest.authenticators == null) {
                    LogManager.error("de reg request authenticators is null, uafMessage: " + uafMessage);
                    sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.INVALID_PARAMETER, null);
                    return;
                }
                // Only the first listed authenticator's AAID is recorded for the callback. The
                // handler still receives the whole request.
                String aaid = "";
                if (!deregistrationRequest.authenticators.isEmpty()) {
                    aaid = deregistrationRequest.authenticators.get(0).aaid;
                }
                setSelectedAaid(this, aaid);
                deregistration.processDeregistrationRequest(deregistrationRequest, transactionId, skipTrustedFacetValidation);
                break;
            default:
                sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.INVALID_PARAMETER, null);
                break;
        }
    }

    /**
     * Two passes ensure that a 1.1 request wins wherever it sits in the list. For example, given
     * [1.0, 1.1], the second element is returned.
     */
    public static BaseUafRequest findPreferredRequest(List<BaseUafRequest> requests) {
        for (BaseUafRequest request : requests) {
            if (request.header.upv.major == 1 && request.header.upv.minor == 1) {
                return request;
            }
        }
        for (BaseUafRequest request : requests) {
            if (request.header.upv.major == 1 && request.header.upv.minor == 0) {
                return request;
            }
        }
        return null;
    }

    /**
     * Never returns null. Input that is not a JSON array yields an empty list. An element that
     * fails to convert stops the loop and keeps the elements parsed so far, and the error is only
     * logged.
     */
    public static <T> ArrayList<T> parseRequestList(String message, Class<T> clz) {
        ArrayList<T> list = new ArrayList<>();
        try {
            JsonArray array = JsonParser.parseString(message).getAsJsonArray();
            for (JsonElement obj : array) {
                T element = MessageUtils.gson.fromJson(obj, clz);
                list.add(element);
            }
        } catch (Exception e) {
            LogManager.error("parse json list fail: " + e);
        }
        return list;
    }

    public static void setSelectedAaid(FidoClientActivity fidoClientActivity, String aaid) {
        fidoClientActivity.selectedAaid = aaid;
    }


    /**
     * Parses the array twice. The first pass, as BaseUafRequest, reads the first element's
     * operation. The second pass converts the whole array to that operation's subclass. An empty
     * array or an unrecognised operation returns an immutable empty list.
     */
    public static List<BaseUafRequest> parseUafRequests(String uafMessage) {
        ArrayList<BaseUafRequest> basicRequests = parseRequestList(uafMessage, BaseUafRequest.class);
        if (basicRequests.isEmpty()) {
            LogManager.error("requests array is empty");
            return Collections.emptyList();
        }
        LogManager.debug("parse uaf operation message: " + basicRequests);

        switch (basicRequests.get(0).header.op) {
            case Reg:
                ArrayList<RegistrationRequest> registerRequests = parseRequestList(uafMessage, RegistrationRequest.class);

                return new ArrayList<>(registerRequests);
            case Auth:
                ArrayList<AuthenticationRequest> authenticationRequests = parseRequestList(uafMessage, AuthenticationRequest.class);
                return new ArrayList<>(authenticationRequests);
            case Dereg:
                ArrayList<DeregistrationRequest> deregistrationRequests = parseRequestList(uafMessage, DeregistrationRequest.class);
                return new ArrayList<>(deregistrationRequests);
            default:
                return Collections.emptyList();
        }
    }

    /**
     * The ErrorCode.get lookup determines how ASM status codes are reported to the SDK caller.
     */
    private static ErrorCode convertStatusCodeToErrorCode(short statusCode) {
        LogManager.debug("convertStatusCodeToErrorCode: " + statusCode);
        return ErrorCode.get(statusCode);
    }

    /**
     * Every path through this method ends by finishing the activity and removing its task. The
     * caller therefore gets at most one result per launch of this activity.
     */
    public final void sendResult(UAFIntentType uafIntentType, ErrorCode errorCode, String uafMessage) {
        // The label stays "undefined" when the type is null, even after the type is inferred
        // below.
        String UAFIntentTypeString = "undefined";
        if (uafIntentType != null) {
            UAFIntentTypeString = uafIntentType.name();
        }
        LogManager.debug("send call back:");
        LogManager.debug("    UAFIntentType: " + UAFIntentTypeString);
        LogManager.debug("    message: " + uafMessage);
        LogManager.debug("    componentName: " + componentName);
        LogManager.debug("    errorCode: " + errorCode.id);

        // Inference priority is operation, then discovery, then policy check. If no callback is
        // set, nothing is invoked, but the activity still finishes.
        if (uafIntentType == null) {
            if (operationCallback != null || operationWithoutAaidCallback != null) {
                uafIntentType = UAFIntentType.UAF_OPERATION_RESULT;
            } else if (discoverCallback != null) {
                uafIntentType = UAFIntentType.DISCOVER_RESULT;
            } else if (checkPolicyCallback != null) {
                uafIntentType = UAFIntentType.CHECK_POLICY_RESULT;
            }
        }

        if (uafIntentType == UAFIntentType.DISCOVER_RESULT) {
            DiscoverResult discoverResult = new DiscoverResult();
            discoverResult.discoveryData = uafMessage;
            discoverResult.uafType = UAFIntentTypeString;
            discoverResult.componentName = componentName;
            discoverResult.errorCode = errorCode.id;
            discoverCallback.onDiscoverComplete(discoverResult);
            discoverCallback = null;
        } else if (uafIntentType == UAFIntentType.CHECK_POLICY_RESULT) {
            // Success is decided by comparing ids. A successful policy check carries no result
            // object.
            if (errorCode.id == ErrorCode.NO_ERROR.id) {
                checkPolicyCallback.onCheckPolicyComplete();
            } else {
                CheckPolicyResult checkPolicyResult = new CheckPolicyResult();
                checkPolicyResult.uafType = UAFIntentTypeString;
                checkPolicyResult.componentName = componentName;
                checkPolicyResult.errorCode = errorCode.id;
                checkPolicyCallback.onCheckPolicyFailed(checkPolicyResult);
            }
            checkPolicyCallback = null;
        } else if (uafIntentType == UAFIntentType.UAF_OPERATION_RESULT) {
            UafOperationResult uafOperationResult = new UafOperationResult();
            // Wraps a message such as [...] as {"uafProtocolMessage":"[...]"} while keeping the
            // raw text in the message field. A null message gives an empty uafMessage and a null
            // message field.
            if (uafMessage != null) {
                JsonObject jsonMessage = new JsonObject();
                jsonMessage.addProperty("uafProtocolMessage", uafMessage);
                uafOperationResult.uafMessage = jsonMessage.toString();
            } else {
                uafOperationResult.uafMessage = "";
            }
            uafOperationResult.uafType = UAFIntentTypeString;
            uafOperationResult.componentName = componentName;
            uafOperationResult.errorCode = errorCode.id;
            uafOperationResult.message = uafMessage;

            if (errorCode.id == ErrorCode.NO_ERROR.id) {
                // When both callbacks are set, operationCallback is used, and
                // operationWithoutAaidCallback is cleared without being called.
                if (operationCallback != null) {
                    operationCallback.onOperationComplete(uafOperationResult);
                } else {
                    operationWithoutAaidCallback.onOperationComplete(selectedAaid, uafOperationResult);
                }
            } else {
                if (operationCallback != null) {
                    operationCallback.onOperationFailed(uafOperationResult);
                } else {
                    operationWithoutAaidCallback.onOperationFailed(selectedAaid, uafOperationResult);
                }
            }
            operationCallback = null;
            operationWithoutAaidCallback = null;
        }

        // Runs for every result type, including when no callback matched.
        finishAndRemoveTask();
    }

    /**
     * Exactly one of these three methods is invoked for each selection attempt.
     */
    public interface AuthenticatorSelectCallback {
        void onNoAuthenticatorAvailable();

        void onAaidSelected(String aaid);

        void onCancel();
    }

    /**
     * A non-empty "aaid" extra is used directly, with no policy filtering. Otherwise the allowed
     * authenticators are filtered by policy: no matches reports unavailability, one match is
     * chosen automatically, and several matches open a dialog. getIntent().getExtras() is
     * dereferenced directly, so the intent must carry extras.
     */
    public final void selectAuthenticator(final AuthenticatorSelectCallback callback, Policy policy, String appId) {
        Bundle extras = getIntent().getExtras();
        String aaid = "";
        if (extras.containsKey("aaid")) {
            aaid = extras.getString("aaid");
        }

        if (aaid == null || "".equals(aaid)) {
            List<String> filteredAllowedAuthenticatorAAIDs = new ArrayList<>();
            for (FidoAuthenticator auth : authenticatorRegistry.getAllowedAuthenticatorsMap().values()) {
                if (auth.hasPreferredAuthenticator(policy, appId)) {
                    filteredAllowedAuthenticatorAAIDs.add(auth.getAuthenticator().aaid);
                }
            }

            if (filteredAllowedAuthenticatorAAIDs.isEmpty()) {
                callback.onNoAuthenticatorAvailable();
            } else if (filteredAllowedAuthenticatorAAIDs.size() == 1) {
                callback.onAaidSelected(filteredAllowedAuthenticatorAAIDs.get(0));
            } else {
                // The dialog lists raw AAIDs, and the clicked index maps straight back into this
                // array.
                final CharSequence[] items = filteredAllowedAuthenticatorAAIDs.toArray(new CharSequence[0]);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Choose your authenticator")
                        .setSingleChoiceItems(items, -1, (dialog, which) -> {
                            dialog.dismiss();
                            callback.onAaidSelected((String) items[which]);
                        })
                        .setOnCancelListener(dialog -> {
                            callback.onCancel();
                        })
                        .show();
            }
        } else {
            callback.onAaidSelected(aaid);
        }
    }

    /**
     * Returns true when the request has no extensions. An extension the authenticator does not
     * list fails the check only if fail_if_unknown is set.
     */
    public static boolean checkExtensions(FidoClientActivity activity, String aaid, BaseUafRequest baseUafRequest) {
        List<Extension> exts = baseUafRequest.header.exts;
        if (exts != null) {
            for (Extension extension : exts) {
                boolean isSupported = false;
                try {
                    // Looks up the chosen AAID in the registry on every extension. If the lookup
                    // throws CGException, the check fails at once.
                    isSupported = authenticatorRegistry.getAuthenticator(aaid).getAuthenticator().supportedExtensionIDs.contains(extension.id);
                } catch (CGException e) {
                    return false;
                }
                if (!isSupported && extension.fail_if_unknown) {
                    return false;
                }
            }
        }
        return true;
    }
}
