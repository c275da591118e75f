/*
 * Removes registered keys on behalf of a deregistration request. processDeregistrationRequest
 * validates each authenticator entry and the header extensions, then picks the appID. That is
 * facetId when the header appID is absent or equal to it, or an HTTPS appID, optionally after a
 * trusted-facet check through an anonymous callback. sendDeregisterAsmRequest builds one
 * DeregisterIn per key and calls deregisterKeys for listed keys or deregisterAllKeys for every key
 * of the appID. Both validate the ASM request and report success through the callback.
 */
package fido.registration;

import com.miterio.exception.CGException;
import com.miterio.fidouaf.authenticator.msgs.Request;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.DeregisterIn;
import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.DeregisterAuthenticator;
import com.miterio.fidouaf.client.msgs.UAFIntentType;
import com.miterio.fidouaf.client.msgs.uafrequest.DeregistrationRequest;
import com.miterio.fidouaf.exception.CGFidoException;
import com.miterio.fidouaf.general.msgs.Extension;
import com.miterio.fidouaf.general.msgs.Version;

import app.asm.AsmCallback;
import app.asm.AuthenticatorRegistry;
import app.asm.FidoAuthenticator;
import facets.ClientUtil;
import applog.manager.LogManager;
import fido.security.MessageUtils;

import java.util.ArrayList;
import java.util.List;

public final class DeregistrationHandler extends AsmRequestHandler {
    public FidoClientActivity activity;
    public AsmCallback<Void> callback;
    public String facetId;
    /**
     * Kept as a field because the trusted-facet callback reads it after
     * processDeregistrationRequest has returned.
     */
    public DeregistrationRequest deregRequest = null;

    public DeregistrationHandler(String facetId, AuthenticatorRegistry authenticatorManager,
                                 FidoClientActivity activity, AsmCallback<Void> callback) {
        super(authenticatorManager);
        this.facetId = facetId;
        this.activity = activity;
        this.callback = callback;

    }

    public void processDeregistrationRequest(DeregistrationRequest outDeregistrationRequest,
                                             String transactionId, boolean skipGettingTrustedFacets) {
        deregRequest = outDeregistrationRequest;
        boolean isDeregReqNotValid = false;
        for (DeregisterAuthenticator deregAuthenticator :
                outDeregistrationRequest.authenticators) {
            // An entry with both aaid and keyID must have an aaid of four hex digits, '#' and four
            // hex digits, such as "ABCD#0001". Its keyID must be valid Base64url and the header
            // extensions must pass the test below.
            if (!deregAuthenticator.aaid.isEmpty() && !deregAuthenticator.keyID.isEmpty()) {
                LogManager.debug("aaid: " + deregAuthenticator.aaid);
                boolean isValidAAID = deregAuthenticator.aaid.matches("^[0-9A-Fa-f]{4}#[0-9A-Fa-f]{4}$");
                boolean isExtensionValid = false;
                try {
                    // The first extension that this authenticator lists as supported and that has
                    // fail_if_unknown set marks the entry invalid.
                    boolean hasRejectedExtension = false;
                    if (deregRequest.header.exts != null) {
                        for (Extension extension : deregRequest.header.exts) {
                            if (authenticatorManager.getAuthenticator(deregAuthenticator.aaid).getAuthenticator().supportedExtensionIDs.contains(extension.id)) {
                                if (extension.fail_if_unknown) {
                                    hasRejectedExtension = true;
                                    break;
                                }
                            }
                        }
                    }
                    isExtensionValid = !hasRejectedExtension;
                } catch (CGException e) {
                    // an authenticator that cannot be looked up leaves the extensions invalid
                }
                LogManager.debug("isExtensionValid: " + isExtensionValid);

                LogManager.debug("keyID: " + deregAuthenticator.keyID);
                boolean isBase64UrlEncoded = MessageUtils.isValidBase64Url(deregAuthenticator.keyID);
                LogManager.debug("isValidAAID: " + isValidAAID);
                LogManager.debug("isBase64UrlEncoded: " + isBase64UrlEncoded);
                // An entry that fails any of the three tests stops the loop and rejects the whole
                // request.
                if (isValidAAID && isExtensionValid && isBase64UrlEncoded)
                    continue;
                isDeregReqNotValid = true;
                break;
            } else if (deregAuthenticator.aaid.isEmpty() || !deregAuthenticator.keyID.isEmpty() ||
                    deregAuthenticator.aaid.matches("^[0-9A-Fa-f]{4}#[0-9A-Fa-f]{4}$"))
                continue;
            // Reached only for a non-empty aaid with an empty keyID that does not fit the aaid
            // pattern. An empty aaid is accepted whatever the keyID, and a well-formed aaid alone
            // is also accepted.
            isDeregReqNotValid = true;
            break;
        }
        LogManager.debug("isDeregRequestNotValid: " + isDeregReqNotValid);
        if (isDeregReqNotValid) {
            activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT,
                    ErrorCode.PROTOCOL_ERROR, null);
            return;
        }

        // Unlike authentication, the chosen appID is passed straight to sendDeregisterAsmRequest
        // instead of being stored in a field.
        if (deregRequest.header.appID == null || deregRequest.header.appID.isEmpty() ||
                deregRequest.header.appID.equals(facetId)) {
            sendDeregisterAsmRequest(facetId, deregRequest);
        } else if (MessageUtils.isHttpsUrl(deregRequest.header.appID)) {
            if (skipGettingTrustedFacets) {
                sendDeregisterAsmRequest(deregRequest.header.appID, deregRequest);
            } else {
                ClientUtil.fetchTrustedFacets(deregRequest.header.appID,
                        transactionId, new ClientUtil.FacetCallback() {
                            @Override
                            public void onSuccess(String ids) {
                                // Continues only when the returned facet list is non-null and
                                // lists facetId under version 1.0.
                                if (ids == null || !ClientUtil.isFacetTrusted(ids,
                                        new Version((short) 1, (short) 0), facetId)) {
                                    activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT,
                                            ErrorCode.UNTRUSTED_FACET_ID, null);
                                } else {
                                    sendDeregisterAsmRequest(deregRequest.header.appID, deregRequest);
                                }
                            }

                            @Override
                            public void onFailure(String error) {
                                LogManager.error("get trusted facets fail: " + error);
                                activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT,
                                        ErrorCode.GET_FACET_ID_FROM_RP_FAIL, error);
                            }
                        });
            }
        } else {
            LogManager.error("parse appid error");
            activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT,
                    ErrorCode.PROTOCOL_ERROR, null);
        }
    }

    /**
     * Passes the whole request, with every DeregisterIn, to each authenticator in the allowed map.
     * It then reports NO_ERROR with the request's extensions. An exception from the check or any
     * deregister call propagates before the callback runs.
     */
    public void deregisterAllKeys(AsmRequest<List<DeregisterIn>> asmRequest,
                                  AsmCallback<Void> callback) throws CGFidoException {
        checkAsmRequest(asmRequest);
        for (FidoAuthenticator fidoAuthenticator : authenticatorManager.getAllowedAuthenticatorsMap().values()) {
            fidoAuthenticator.deregister(asmRequest);
        }

        AsmResponse<?> response = new AsmResponse<>();
        response.statusCode = ErrorCode.NO_ERROR.id;
        response.exts = asmRequest.exts;

        // The wildcard response is cast to the Void-typed response the callback expects.
        callback.onSuccess((AsmResponse<Void>) response);
    }

    public void sendDeregisterAsmRequest(String appID, DeregistrationRequest deregistrationRequest) {
        boolean deleteAllKeys = false;
        // Any single entry with both aaid and keyID empty turns the request into a delete-all for
        // appID, and the other entries are then ignored.
        for (DeregisterAuthenticator deregAuthenticator : deregistrationRequest.authenticators) {
            if (deregAuthenticator.aaid.isEmpty() && deregAuthenticator.keyID.isEmpty()) {
                deleteAllKeys = true;
                break;
            }
        }
        LogManager.debug("dereg appID: " + appID);
        LogManager.debug("dereg deleteAllKeys: " + deleteAllKeys);
        ArrayList<DeregisterIn> deregisterIns = new ArrayList<>();
        if (deleteAllKeys) {
            // Entries built here carry only appID and keyID, with no aaid.
            for (String keyId : authenticatorManager.getAllKeyIds(appID)) {
                DeregisterIn deregisterIn = new DeregisterIn();
                deregisterIn.appID = appID;
                deregisterIn.keyID = keyId;
                deregisterIns.add(deregisterIn);
            }
        } else {
            for (DeregisterAuthenticator deregAuthenticator : deregistrationRequest.authenticators) {
                // Entries whose aaid is not in the allowed map are dropped without an error.
                if (authenticatorManager.getAllowedAuthenticatorsMap().get(deregAuthenticator.aaid) == null)
                    continue;
                DeregisterIn deregisterIn = new DeregisterIn();
                deregisterIn.aaid = deregAuthenticator.aaid;
                deregisterIn.appID = appID;
                deregisterIn.keyID = deregAuthenticator.keyID;
                deregisterIns.add(deregisterIn);
            }
        }
        LogManager.debug("dereg deregisterIn: " + deregisterIns);
        // Having nothing to remove still counts as success, with "[{}]" as the result data.
        if (deregisterIns.isEmpty()) {
            activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT,
                    ErrorCode.NO_ERROR, "[{}]");
            return;
        }
        AsmRequest<List<DeregisterIn>> asmRequest = new AsmRequest<>();
        asmRequest.requestType = Request.Deregister;
        asmRequest.asmVersion = deregistrationRequest.header.upv;
        asmRequest.authenticatorIndex = 0;
        asmRequest.args = deregisterIns;
        asmRequest.exts = deregistrationRequest.header.exts;
        try {

            if (deleteAllKeys) {
                deregisterAllKeys(asmRequest, callback);
            } else {
                deregisterKeys(asmRequest, callback);
            }
        } catch (Exception e) {
            LogManager.error("Error while sending dereg to ASM: " + e);
            activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT,
                    ErrorCode.NO_SUITABLE_AUTHENTICATOR, null);
        }
    }

    /**
     * Calls deregister once per DeregisterIn on that entry's authenticator, each time with the
     * full request. Two entries for the same aaid therefore make two calls with the same argument
     * list.
     */
    public void deregisterKeys(AsmRequest<List<DeregisterIn>> asmRequest, AsmCallback<Void> callback) throws CGFidoException {
        checkAsmRequest(asmRequest);
        for (DeregisterIn deregIn : asmRequest.args) {
            authenticatorManager.getAuthenticator(deregIn.aaid).deregister(asmRequest);
        }

        AsmResponse<?> response = new AsmResponse<>();
        response.statusCode = ErrorCode.NO_ERROR.id;
        response.exts = asmRequest.exts;

        callback.onSuccess((AsmResponse<Void>) response);
    }
}
