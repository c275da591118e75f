/*
 * A process-wide singleton that fronts a FIDO UAF client on Android. It keeps static state shared
 * by all calls: the instance, the latest Context, and the authenticator registry, plus an init
 * flag read and written under a lock. initialize must succeed before most methods do real work;
 * until then they return an empty list or false, throw, or report SDK_NOT_INITIALIZED to their
 * callback. Interactive operations put the server message and a fixed channel-binding JSON into a
 * Bundle, hand the callback and registry to FidoClientActivity through its static fields, and
 * start that activity. Query methods parse the server request and filter the registry's allowed
 * authenticators. The request-message builders work without initialization.
 */
package com.miterio.fidouaf.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.miterio.exception.CGError;
import com.miterio.exception.CGException;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.Operation;
import com.miterio.fidouaf.client.msgs.Policy;
import com.miterio.fidouaf.client.msgs.UAFIntentType;
import com.miterio.fidouaf.client.msgs.UAFMessage;
import com.miterio.fidouaf.client.msgs.uafrequest.AuthenticationRequest;
import com.miterio.fidouaf.client.msgs.uafrequest.BaseUafRequest;
import com.miterio.fidouaf.client.msgs.uafrequest.RegistrationRequest;
import com.miterio.fidouaf.exception.CGFidoException;
import com.miterio.fidouaf.sdk.config.FidoClientConfig;
import com.miterio.fidouaf.sdk.license.LicenseManager;
import com.miterio.fidouaf.sdk.protocol.msg.AuthenticateContext;
import com.miterio.fidouaf.sdk.protocol.msg.AuthenticateRequestProtocolMessage;
import com.miterio.fidouaf.sdk.protocol.msg.DeRegisterContext;
import com.miterio.fidouaf.sdk.protocol.msg.DeRegisterRequestProtocolMessage;
import com.miterio.fidouaf.sdk.protocol.msg.RegisterContext;
import com.miterio.fidouaf.sdk.protocol.msg.RegisterRequestProtocolMessage;
import com.miterio.fidouaf.util.NetManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import app.asm.AuthenticatorRegistry;
import app.asm.FidoAuthenticator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import facets.ClientUtil;

import fido.security.MessageUtils;
import fido.security.SecureStorage;

import cglog.base.LogClient;
import applog.manager.LogManager;

/**
 * Holds one instance per process, but its context and registry are static, so every caller shares
 * them.
 */
public class CgFidoClient {
    /**
     * Guards isInit, config and authenticatorManager during initialize and reset, and guards the
     * flag read in isInit().
     */
    private static final Object           INIT_LOCK           = new Object();
    /**
     * Created by the first getInstance call and reused by every later call.
     */
    private static CgFidoClient           instance            = null;
    /**
     * Replaced on every getInstance call, so activity launches and registry construction use
     * whichever Context was passed last.
     */
    private static Context                context             = null;
    /**
     * Replaced by each initialize and handed to FidoClientActivity before each launch; stays null
     * until initialize or reset builds it.
     */
    private static AuthenticatorRegistry authenticatorManager = null;
    /**
     * Stays a default config until initialize stores the caller's one; reset builds a registry
     * from whatever value is held here.
     */
    private FidoClientConfig config = new FidoClientConfig();
    private boolean isInit = false;
    /**
     * A fixed JSON whose four fields are all null; every activity bundle carries this same string.
     */
    private final String channelBindings;
    private final String componentName;

    /**
     * Gives checkPolicy callers a failure result when the SDK is not initialized, tagged with the
     * result intent type and this client's component string.
     */
    private CheckPolicyResult createCheckPolicySdkNotInitFailResult() {
        CheckPolicyResult result = new CheckPolicyResult();
        result.errorCode = ErrorCode.SDK_NOT_INITIALIZED.id;
        result.uafType = UAFIntentType.CHECK_POLICY_RESULT.name();
        result.componentName = this.componentName;
        return result;
    }

    /**
     * Same idea as the checkPolicy failure result, with discoveryData left null.
     */
    private DiscoverResult createDiscoverSdkNotInitFailResult() {
        DiscoverResult result = new DiscoverResult();
        result.discoveryData = null;
        result.errorCode = ErrorCode.SDK_NOT_INITIALIZED.id;
        result.uafType = UAFIntentType.DISCOVER_RESULT.name();
        result.componentName = this.componentName;
        return result;
    }

    /**
     * Shared by both uafOperation overloads; uafMessage is null because no operation ran.
     */
    private UafOperationResult createUafOperationFailResult(ErrorCode errorCode) {
        UafOperationResult result = new UafOperationResult();
        result.errorCode = errorCode.id;
        result.uafType = UAFIntentType.UAF_OPERATION_RESULT.name();
        result.uafMessage = null;
        result.componentName = this.componentName;
        return result;
    }

    /**
     * Parses strJson as a JSON array and maps each element to c with the shared Gson. For example,
     * "[{..},{..}]" yields two items. Any exception is logged and the items collected so far are
     * returned. A JSON object instead of an array, or a parse error, therefore gives an empty
     * list, which callers treat as an invalid request.
     */
    private <T> List<T> fromJsonList(String strJson, final Class<T> c) {
        ArrayList<T> resultList = new ArrayList<>();

        try {
            JsonElement je = JsonParser.parseString(strJson);
            for (JsonElement jsonElement : je.getAsJsonArray()) {
                resultList.add(MessageUtils.gson.fromJson(jsonElement, c));
            }
        } catch (Exception e) {
            LogManager.error("parse json list fail: " + e);
        }
        return resultList;
    }

    /**
     * The first call builds the instance, which sets up logging. Every call then overwrites the
     * static context. Calling from an Activity and later from a Service makes later launches use
     * the Service context, which takes the NEW_TASK branch.
     */
    public static CgFidoClient getInstance(Context context) {
        if (instance == null) {
            instance = new CgFidoClient(context);
        }

        CgFidoClient.context = context;
        return instance;
    }

    /**
     * Reads the flag under INIT_LOCK so a caller never sees a half-finished initialize, and logs
     * each time the SDK is found uninitialized.
     */
    private boolean isInit() {
        synchronized (INIT_LOCK) {
            if (!isInit) {
                LogManager.error("sdk not init");
            }
            return isInit;
        }
    }

    /**
     * Only sets fixed fields and logging. Authenticators, license and storage are left to
     * initialize.
     */
    private CgFidoClient(Context context) {
        this.channelBindings = "{\"serverEndPoint\":null,\"tlsServerCertificate\":null,\"tlsUnique\":null,\"cid_pubkey\":null}";
        // The component string is built from the application context, for example
        // "com.example.app/com.miterio.fidouaf.client.FidoClientActivity". It is attached to
        // every failure result.
        this.componentName = (new ComponentName(context.getApplicationContext(), FidoClientActivity.class)).flattenToString();
        // The default log controller is initialized before a client is registered with LogManager.
        LogManager.getDefaultController().initialize();

        // The log client gets defaults, is enabled and bound to the application context before
        // registration, so logging from later calls reaches it.
        LogClient logClient = new LogClient();
        logClient.applyDefaults();
        logClient.enable();
        logClient.attach(context.getApplicationContext());
        LogManager.registerClient(logClient);
    }

    /**
     * Asks FidoClientActivity to evaluate the server message's policy; the outcome arrives on the
     * callback, not as a return value.
     */
    public void checkPolicy(String messageFromFidoServer, CheckPolicyCallback callback) {
        if (this.isInit()) {
            Bundle bundle = new Bundle();
            bundle.putString("message", messageFromFidoServer);
            bundle.putString("UAFIntentType", UAFIntentType.CHECK_POLICY.name());
            bundle.putString("channelBindings", this.channelBindings);
            Context ctx = context;
            // The activity reads these static fields, so they must be set before startActivity. A
            // second checkPolicy before the first finishes replaces the pending callback.
            FidoClientActivity.checkPolicyCallback = callback;
            FidoClientActivity.authenticatorRegistry = authenticatorManager;
            Intent intent = new Intent(ctx, FidoClientActivity.class);
            intent.putExtras(bundle);
            // Only an AppCompatActivity context launches within its own task; any other context,
            // including an Activity that is not an AppCompatActivity, gets NEW_TASK below.
            if (ctx instanceof AppCompatActivity) {
                ctx.startActivity(intent);
                return;
            }
            // Starting from a non-activity context needs a new task
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } else {
            callback.onCheckPolicyFailed(this.createCheckPolicySdkNotInitFailResult());
        }

    }

    /**
     * Builds the JSON body for an authentication request to the server. context holds the
     * AuthenticateContext already serialized, so it appears as an escaped JSON string inside the
     * outer JSON.
     */
    public String createAuthenticateRequestMessage(String userAccount) {
        AuthenticateContext authenticateContext = new AuthenticateContext();
        authenticateContext.username = userAccount;
        AuthenticateRequestProtocolMessage message = new AuthenticateRequestProtocolMessage();
        message.context = MessageUtils.gson.toJson(authenticateContext);
        return MessageUtils.gson.toJson(message);
    }

    /**
     * Same as the one-argument form, but also puts the transaction text into the serialized
     * context.
     */
    public String createAuthenticateRequestMessage(String userAccount, String transaction) {
        AuthenticateContext authenticateContext = new AuthenticateContext();
        authenticateContext.username = userAccount;
        authenticateContext.transaction = transaction;
        AuthenticateRequestProtocolMessage message = new AuthenticateRequestProtocolMessage();
        message.context = MessageUtils.gson.toJson(authenticateContext);
        return MessageUtils.gson.toJson(message);
    }

    /**
     * Needs initialization because the key id comes from the registry's stored key data for this
     * app id, user and authenticator.
     */
    public String createDeRegisterRequestMessage(String appId, String userAccount, String aaid) throws CGException {
        if (!this.isInit()) {
            throw new CGFidoException(CGError.CG_ERROR_SDK_NOT_INIT, "sdk not init");
        }
        String keyId = authenticatorManager.getKeyData(appId, userAccount, aaid);
        // A null or empty key id is treated as not registered and raises
        // CG_ERROR_AUTH_NOT_REGISTERED with the app id, user and aaid in the message.
        if (keyId != null && !"".equals(keyId)) {
            DeRegisterContext deRegisterContext = new DeRegisterContext();
            deRegisterContext.username = userAccount;
            // The single key id string found above is placed in keyIDs as is.
            deRegisterContext.keyIDs = keyId;
            DeRegisterRequestProtocolMessage message = new DeRegisterRequestProtocolMessage();
            message.context = MessageUtils.gson.toJson(deRegisterContext);
            return MessageUtils.gson.toJson(message);
        } else {
            throw new CGFidoException(CGError.CG_ERROR_AUTH_NOT_REGISTERED, "app id: " + appId + " user: " + userAccount + " aaid: " + aaid + " key id not found");
        }
    }

    /**
     * Builds the registration request body with the username wrapped the same double-serialized
     * way; no init check is needed.
     */
    public String createRegisterRequestMessage(String userAccount) {
        RegisterContext registerContext = new RegisterContext();
        registerContext.username = userAccount;
        RegisterRequestProtocolMessage message = new RegisterRequestProtocolMessage();
        message.context = MessageUtils.gson.toJson(registerContext);
        return MessageUtils.gson.toJson(message);
    }

    /**
     * Removes the account only from the local authenticator with this aaid; no server message is
     * built here.
     */
    public void deregister(String appId, String userAccount, String aaid, DeRegisterCallback callback) {
        // Without initialization the callback is told so.
        if (!this.isInit()) {
            callback.onDeRegisterFailed(ErrorCode.SDK_NOT_INITIALIZED.id, "sdk not init");
            return;
        }

        try {
            FidoAuthenticator authenticator = authenticatorManager.getAuthenticator(aaid);
            authenticator.unregisterAccount(appId, userAccount);
            callback.onDeRegisterComplete();
        } catch (CGFidoException e) {
            callback.onDeRegisterFailed(ErrorCode.NO_SUITABLE_AUTHENTICATOR.id, "Authenticator " + aaid + " not found");
        }
    }

    /**
     * Starts FidoClientActivity in discover mode; unlike checkPolicy and uafOperation, no server
     * message is put in the bundle.
     */
    public void discover(DiscoverCallback callback) {
        if (this.isInit()) {
            Bundle bundle = new Bundle();
            bundle.putString("UAFIntentType", UAFIntentType.DISCOVER.name());
            bundle.putString("channelBindings", this.channelBindings);
            Context ctx = context;
            FidoClientActivity.discoverCallback = callback;
            FidoClientActivity.authenticatorRegistry = authenticatorManager;
            Intent intent = new Intent(ctx, FidoClientActivity.class);
            intent.putExtras(bundle);
            if (ctx instanceof AppCompatActivity) {
                ctx.startActivity(intent);
                return;
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } else {
            callback.onDiscoverFailed(this.createDiscoverSdkNotInitFailResult());
        }

    }

    /**
     * Returns one entry per allowed authenticator, copying its display fields. isRegistered is set
     * to true only when that authenticator holds this app id and user; otherwise it keeps the
     * field's default.
     */
    public List<FullAuthenticator> getAllAuthenticatorList(String appId, String userAccount) {
        if (!this.isInit()) {
            return Collections.emptyList();
        }

        Map<String, FidoAuthenticator> authenticators = authenticatorManager.getAllowedAuthenticatorsMap();
        ArrayList<FullAuthenticator> fullAuthenticators = new ArrayList<>();
        for (FidoAuthenticator fidoAuthenticator : authenticators.values()) {
            FullAuthenticator fullAuthenticator = new FullAuthenticator();
            AvailableAuthenticator availableAuthenticator = fidoAuthenticator.getAvailableAuthenticator();
            fullAuthenticator.name = availableAuthenticator.name;
            fullAuthenticator.description = availableAuthenticator.description;
            fullAuthenticator.icon = availableAuthenticator.icon;
            fullAuthenticator.aaid = availableAuthenticator.aaid;
            if (fidoAuthenticator.isRegistered(appId, userAccount)) {
                fullAuthenticator.isRegistered = true;
            }
            fullAuthenticators.add(fullAuthenticator);
        }
        return fullAuthenticators;
    }

    /**
     * Returns the allowed authenticators that satisfy the registration policy in regRequest. Any
     * parse failure, empty array, non-Reg operation or missing policy yields an empty list.
     */
    public List<AvailableAuthenticator> getAvailableAuthenticatorList(String regRequest) {
        if (!this.isInit()) {
            return Collections.emptyList();
        }
        LogManager.debug("processCheckPolicyRequest: " + regRequest);

        // The outer UAF message is parsed first; null means it could not be read, and an empty
        // list is returned.
        UAFMessage uafMessage = (UAFMessage) MessageUtils.parseUafMessage(regRequest);
        if (uafMessage != null) {
            String uafProtocolMessage = uafMessage.uafProtocolMessage;
            // A first pass as BaseUafRequest only checks that the protocol message is a non-empty
            // array; it is then parsed again as RegistrationRequest for the policy.
            List<BaseUafRequest> uafRequests = fromJsonList(uafProtocolMessage, BaseUafRequest.class);
            if (uafRequests.isEmpty()) {
                LogManager.error("requests array is empty");
                return Collections.emptyList();
            }

            List<RegistrationRequest> registrationRequests =
                    fromJsonList(uafProtocolMessage, RegistrationRequest.class);

            ArrayList<RegistrationRequest> requestList =
                    new ArrayList<>(registrationRequests);

            // Only the first request in the array is examined. For an array whose first entry is
            // Auth and second is Reg, the result is empty.
            if (requestList.isEmpty()) {
                return Collections.emptyList();
            } else if (Operation.valueOf(requestList.get(0).header.op.name()) !=
                    Operation.Reg) {
                return Collections.emptyList();
            } else {

                Policy policy = requestList.get(0).policy;
                String appID = requestList.get(0).header.appID;
                // A missing appID becomes an empty string before it is used for policy matching.
                if (appID == null) {
                    appID = "";
                }

                if (policy == null) {
                    return Collections.emptyList();
                } else {

                    Map<String, FidoAuthenticator> authenticators = authenticatorManager.getAllowedAuthenticatorsMap();
                    ArrayList<AvailableAuthenticator> availableAuthenticatorList = new ArrayList<>();
                    for (FidoAuthenticator fidoAuthenticator : authenticators.values()) {
                        // An authenticator is added when it matches the policy for this appID and
                        // also provides a non-null descriptor.
                        if (fidoAuthenticator.hasPreferredAuthenticator(policy, appID)) {
                            AvailableAuthenticator availableAuthenticator = fidoAuthenticator.getAvailableAuthenticator();
                            if (availableAuthenticator != null) {
                                availableAuthenticatorList.add(availableAuthenticator);
                            }
                        }
                    }

                    return availableAuthenticatorList;
                }
            }
        } else {
            LogManager.error("convert message and check fail");
            return Collections.emptyList();
        }
    }

    /**
     * Returns registrations that satisfy the authentication policy in authRequest. It works like
     * getAvailableAuthenticatorList but requires an Auth operation, and it logs each rejection
     * reason.
     */
    public List<RegisteredAuthenticator> getRegisteredAuthenticatorList(String authRequest) {
        if (!this.isInit()) {
            return Collections.emptyList();
        }

        LogManager.debug("getRegisteredAuthenticatorList: " + authRequest);

        // A null request returns an empty list without being parsed.
        if (authRequest != null) {
            UAFMessage uafMessage = (UAFMessage) MessageUtils.parseUafMessage(authRequest);
            if (uafMessage != null) {
                String uafProtocolMessage = uafMessage.uafProtocolMessage;
                List<BaseUafRequest> uafRequests = fromJsonList(uafProtocolMessage, BaseUafRequest.class);
                if (uafRequests.isEmpty()) {
                    LogManager.error("requests array is empty");
                    return Collections.emptyList();
                }

                List<AuthenticationRequest> authenticationRequests =
                        fromJsonList(uafProtocolMessage, AuthenticationRequest.class);

                ArrayList<AuthenticationRequest> requestList =
                        new ArrayList<>(authenticationRequests);

                if (requestList.isEmpty()) {
                    LogManager.error("requests array is empty");
                    return Collections.emptyList();
                } else if (Operation.valueOf(requestList.get(0).header.op.name()) !=
                        Operation.Auth) {
                    LogManager.error("op is not auth");
                    return Collections.emptyList();
                } else {

                    Policy policy = requestList.get(0).policy;
                    if (policy == null) {
                        LogManager.error("cast request to policy is null");
                        return Collections.emptyList();
                    } else {
                        String appID = requestList.get(0).header.appID;
                        // Null becomes an empty string; an empty string stays empty.
                        if (appID == null || "".equals(appID)) {
                            appID = "";
                        }

                        // Each allowed authenticator can contribute several registrations, and all
                        // of them are appended in the map's iteration order.
                        Map<String, FidoAuthenticator> authenticators = authenticatorManager.getAllowedAuthenticatorsMap();
                        ArrayList<RegisteredAuthenticator> registeredAuthenticatorList = new ArrayList<>();
                        for (FidoAuthenticator fidoAuthenticator : authenticators.values()) {
                            List<RegisteredAuthenticator> registered = fidoAuthenticator.getRegisteredAuthenticators(policy, appID);
                            LogManager.debug("getRegisteredAuthenticatorsByPolicy: " + registered);
                            registeredAuthenticatorList.addAll(registered);
                        }
                        return registeredAuthenticatorList;
                    }
                }
            } else {
                LogManager.error("convert message and check fail");
                return Collections.emptyList();
            }
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Lists this user's registrations for the app id across allowed authenticators. An
     * authenticator is skipped when it reports registered but returns no registration record.
     */
    public List<RegisteredAuthenticator> getUserRegisteredAuthenticatorList(String appId, String userAccount) {
        if (!this.isInit()) {
            return Collections.emptyList();
        }

        Map<String, FidoAuthenticator> authenticators = authenticatorManager.getAllowedAuthenticatorsMap();
        ArrayList<RegisteredAuthenticator> registeredAuthenticatorList = new ArrayList<>();
        for (FidoAuthenticator fidoAuthenticator : authenticators.values()) {
            if (fidoAuthenticator.isRegistered(appId, userAccount)) {
                RegisteredAuthenticator registeredAuthenticator = fidoAuthenticator.getRegisteredAuthenticator(appId, userAccount);
                if (registeredAuthenticator != null) {
                    registeredAuthenticatorList.add(registeredAuthenticator);
                }
            }
        }
        return registeredAuthenticatorList;
    }

    /**
     * Uses a fresh default config, so a config stored by an earlier initialize is replaced.
     */
    public void initialize(NetManager netManager) throws CGException {
        this.initialize(new FidoClientConfig(), netManager);
    }

    /**
     * True only when an allowed authenticator with exactly this aaid has the app id and user
     * registered. A null aaid argument never matches, because equals is called on the
     * authenticator's own aaid.
     */
    public boolean isRegistered(String appId, String userAccount, String aaid) {
        if (!this.isInit()) {
            return false;
        }

        Map<String, FidoAuthenticator> authenticators = authenticatorManager.getAllowedAuthenticatorsMap();
        for (FidoAuthenticator fidoAuthenticator : authenticators.values()) {
            if (fidoAuthenticator.getAuthenticator().aaid.equals(aaid) && fidoAuthenticator.isRegistered(appId, userAccount)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears every authenticator's data and marks the SDK uninitialized; initialize must run again
     * before other calls work.
     */
    public void reset() throws CGException {
        synchronized (INIT_LOCK) {
            // A registry is built here when reset comes before any initialize. In that case
            // this.config is still the default one.
            if (authenticatorManager == null) {
                authenticatorManager = new AuthenticatorRegistry(context, this.config);
            }

            // Iterates authenticatorsByAaid rather than the allowed map, so authenticators outside
            // the allowed set are reset too.
            for (FidoAuthenticator fidoAuthenticator : authenticatorManager.authenticatorsByAaid.values()) {
                fidoAuthenticator.resetAll();
            }

            // The registry stays assigned after reset, so a later initialize replaces it with a
            // new one.
            isInit = false;
        }
    }

    /**
     * Runs a UAF operation without choosing an authenticator: aaid is sent as an empty string,
     * leaving the choice to the activity.
     */
    public void uafOperation(String messageFromFidoServer, String transactionId, UafOperationWithoutAaidCallback callback) {
        if (this.isInit()) {
            Bundle bundle = new Bundle();
            bundle.putString("message", messageFromFidoServer);
            bundle.putString("UAFIntentType", UAFIntentType.UAF_OPERATION.name());
            bundle.putString("channelBindings", this.channelBindings);
            bundle.putString("aaid", "");
            bundle.putString("transaction_id", transactionId);
            Context ctx = context;
            FidoClientActivity.operationWithoutAaidCallback = callback;
            FidoClientActivity.authenticatorRegistry = authenticatorManager;
            Intent intent = new Intent(ctx, FidoClientActivity.class);
            intent.putExtras(bundle);
            if (ctx instanceof AppCompatActivity) {
                ctx.startActivity(intent);
                return;
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } else {
            // The first callback argument is empty because no authenticator was chosen.
            callback.onOperationFailed("", this.createUafOperationFailResult(ErrorCode.SDK_NOT_INITIALIZED));
        }

    }

    /**
     * Steps run in this order under the lock: network manager, config, master key, license,
     * registry, allowed list, and then the flag. isInit becomes true only after all of them
     * succeed. If one throws, the earlier steps stay applied and the flag keeps its previous
     * value. The static context set by getInstance is used throughout.
     */
    public void initialize(FidoClientConfig config, NetManager netManager) throws CGException {
        synchronized (INIT_LOCK) {
            ClientUtil.netManager = netManager;
            this.config = config;
            SecureStorage.initMasterKey();
            LicenseManager.getInstance().initialize(context);
            authenticatorManager = new AuthenticatorRegistry(context, config);
            // Fills the allowed authenticators map that every query method iterates; without it,
            // those methods would see no candidates.
            authenticatorManager.refreshAllowed();
            this.isInit = true;
        }
    }

    /**
     * Like the overload without an aaid, but passes the chosen authenticator's aaid to the
     * activity and reports failure through a callback without the aaid argument.
     */
    public void uafOperation(String messageFromFidoServer, String aaid, String transactionId, UafOperationCallback callback) {
        if (this.isInit()) {
            Bundle bundle = new Bundle();
            bundle.putString("message", messageFromFidoServer);
            bundle.putString("UAFIntentType", UAFIntentType.UAF_OPERATION.name());
            bundle.putString("channelBindings", this.channelBindings);
            bundle.putString("aaid", aaid);
            bundle.putString("transaction_id", transactionId);
            Context ctx = context;
            FidoClientActivity.operationCallback = callback;
            FidoClientActivity.authenticatorRegistry = authenticatorManager;
            Intent intent = new Intent(ctx, FidoClientActivity.class);
            intent.putExtras(bundle);
            if (ctx instanceof AppCompatActivity) {
                ctx.startActivity(intent);
                return;
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } else {
            callback.onOperationFailed(this.createUafOperationFailResult(ErrorCode.SDK_NOT_INITIALIZED));
        }

    }
}
