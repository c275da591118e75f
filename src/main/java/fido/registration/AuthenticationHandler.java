/*
 * Runs a client authentication against one authenticator, identified by aaid.
 * processAuthenticationRequest validates the challenge, the policy and the transactions, then
 * picks appId. If the appID is an HTTPS URL that is not skipped, it first waits for a
 * trusted-facet check through AuthenticationFacetCallback. sendAuthenticateAsmRequest then matches
 * the policy to the authenticator, computes the allowed key IDs, builds finalChallengeParams and
 * passes the Authenticate request to the authenticator. sendAuthenticationResponse later depends
 * on the authRequest and finalChallengeParams set by those two steps. Every rejection goes back
 * through activity.sendResult as a UAF_OPERATION_RESULT.
 */
package fido.registration;

import android.util.Base64;

import com.miterio.fidouaf.authenticator.msgs.Request;
import com.miterio.fidouaf.authenticator.msgs.Transaction;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.AuthenticateIn;
import com.miterio.fidouaf.authenticator.msgs.response.AuthenticateOut;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.AuthenticationResponse;
import com.miterio.fidouaf.client.msgs.AuthenticatorSignAssertion;
import com.miterio.fidouaf.client.msgs.ChannelBinding;
import com.miterio.fidouaf.client.msgs.FinalChallengeParams;
import com.miterio.fidouaf.client.msgs.MatchCriteria;
import com.miterio.fidouaf.client.msgs.UAFIntentType;
import com.miterio.fidouaf.client.msgs.uafrequest.AuthenticationRequest;
import com.miterio.fidouaf.general.msgs.Extension;

import app.asm.AsmCallback;
import app.asm.AuthenticatorRegistry;
import app.asm.FidoAuthenticator;
import facets.ClientUtil;
import applog.manager.LogManager;
import fido.security.MessageUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AuthenticationHandler extends AsmRequestHandler {
    public FidoClientActivity activity;
    public AsmCallback<AuthenticateOut> callback;
    public String facetId;
    public String channelBinding;
    /**
     * Stored by processAuthenticationRequest and read again by sendAuthenticationResponse to echo
     * the request header.
     */
    public AuthenticationRequest authRequest = null;
    /**
     * Set to facetId when the request names no other appID, otherwise to the HTTPS appID; it
     * scopes policy matching, key lookup and the final challenge.
     */
    public String appId = null;
    /**
     * Built in sendAuthenticateAsmRequest; the same object is serialized into the ASM
     * finalChallenge and later into the response fcParams.
     */
    public FinalChallengeParams finalChallengeParams = null;

    public AuthenticationHandler(String facetId, String channelBinding, AuthenticatorRegistry authenticatorManager,
                                 FidoClientActivity activity, AsmCallback<AuthenticateOut> callback) {
        super(authenticatorManager);
        this.facetId = facetId;
        this.channelBinding = channelBinding;
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * A null list is valid. Otherwise all three rules must hold: some transaction's contentType
     * equals the authenticator's tcDisplayContentType, that first match has at most 200 characters
     * of content, and every transaction's content is unpadded URL-safe Base64 that decodes to at
     * least one byte. An empty but non-null list returns false because nothing matches.
     */
    public boolean validateTransactions(String aaid, List<Transaction> transactions) {
        if (transactions == null) {
            return true;
        }
        LogManager.debug("transactions size: " + transactions.size());
        int transactionValid = 0;
        ArrayList<Transaction> match = new ArrayList<>();
        for (Transaction transaction : transactions) {
            // An aaid missing from the allowed map never matches, so any non-null list then fails.
            FidoAuthenticator authenticator =
                    authenticatorManager.getAllowedAuthenticatorsMap().get(aaid);
            if (authenticator != null && authenticator.getAuthenticator() != null &&
                    transaction.contentType.equals(authenticator.getAuthenticator().tcDisplayContentType)) {
                match.add(transaction);
                transactionValid = 1;
                // Stopping at the first match leaves at most one transaction in match, so only
                // that one is length-checked.
                break;
            }
        }
        LogManager.debug("transactions match size: " + match.size());
        int contentTooLong = 0;
        for (Transaction transaction : match) {
            LogManager.debug("transactions contentType: " + transaction.contentType);
            LogManager.debug("transactions content: " + transaction.content);
            if (transaction.content.length() > 200) {
                LogManager.error("transaction content too long");
                contentTooLong = 1;
                break;
            }
        }
        int invalidBase64 = 0;
        for (Transaction transaction : transactions) {
            String content = transaction.content;
            try {
                // Content that decodes to zero bytes, such as an empty string, counts as invalid.
                // The character tests also reject '/', '+' and '=', so only the unpadded URL-safe
                // alphabet passes.
                if (Base64.decode(content, Base64.URL_SAFE).length > 0 &&
                        !content.contains("/") && !content.contains("+") &&
                        !content.contains("=")) {
                    continue;
                }
                invalidBase64 = 1;
                break;
            } catch (Exception e) {
                invalidBase64 = 1;
                break;
            }
        }
        // Example: one matching transaction of 300 characters fails the length rule even if its
        // Base64 is correct.
        return transactionValid != 0 && contentTooLong == 0 && invalidBase64 == 0;
    }

    public void processAuthenticationRequest(String aaid, AuthenticationRequest outAuthenticationRequest,
                                             String transactionId, boolean skipGettingTrustedFacets) {
        // The request is stored before the null test, so the field reflects the latest call either
        // way.
        authRequest = outAuthenticationRequest;
        if(outAuthenticationRequest == null){
            activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.UNSUPPORTED_VERSION, null);
            return;
        }
        // A missing challenge becomes empty, which decodes to zero bytes and is then rejected by
        // the 8-to-64-byte rule as PROTOCOL_ERROR.
        if (authRequest.challenge == null) {
            authRequest.challenge = "";
        }
        byte[] challenge;
        try {
            challenge = Base64.decode(authRequest.challenge, Base64.URL_SAFE);
        } catch (IllegalArgumentException e) {
            activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.PROTOCOL_ERROR, null);
            return;
        }
        // A missing policy and a missing accepted list both end here, so later code can use
        // policy.accepted without a null check.
        List<List<MatchCriteria>> acceptedPolicy = authRequest.policy == null ? null : authRequest.policy.accepted;
        if (acceptedPolicy == null) {
            activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.PROTOCOL_ERROR, null);
            return;
        }
        boolean isPolicyAcceptedValid = true;
        // The break leaves only the inner list, but once the flag is cleared nothing sets it back
        // to true.
        for (List<MatchCriteria> matchCriterias : acceptedPolicy) {
            for (MatchCriteria matchCriteria : matchCriterias) {
                if (matchCriteria == null || !matchCriteria.isValid()) {
                    isPolicyAcceptedValid = false;
                    break;
                }
            }
        }
        List<MatchCriteria> disallowedPolicy = authRequest.policy.disallowed;
        boolean isDisallowedPolicyValid = true;
        if (disallowedPolicy != null) {
            for (MatchCriteria matchCriteria : disallowedPolicy) {
                if (!matchCriteria.isValid()) {
                    isDisallowedPolicyValid = false;
                    break;
                }
            }
        }
        // Example: a challenge that decodes to 32 bytes passes both bounds and one of 4 bytes
        // fails. An empty accepted list fails even when every criterion is valid. Because of
        // short-circuiting, validateTransactions runs only when every earlier condition holds.
        if (!(isPolicyAcceptedValid && isDisallowedPolicyValid && !authRequest.policy.accepted.isEmpty() &&
                challenge.length >= 8 && challenge.length <= 64 && validateTransactions(aaid, authRequest.transaction))) {
            LogManager.error("policy error:\n" +
                    "isPolicyAcceptedValid: " + isPolicyAcceptedValid + "\n" +
                    "isDisallowedValid: " + isDisallowedPolicyValid + "\n" +
                    "isPolicyAcceptedEmpty: " + authRequest.policy.accepted.isEmpty() + "\n" +
                    "challengeBytes < 8: " + (challenge.length < 8) + "\n" +
                    "challengeBytes > 64: " + (challenge.length > 64) + "\n" +
                    "validateTransaction: " +
                    validateTransactions(aaid, authRequest.transaction));
            activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.PROTOCOL_ERROR, null);
            return;
        }

        // An absent or empty appID, or one equal to the caller's facetId, binds appId to facetId
        // and needs no trust lookup.
        if (authRequest.header.appID == null || authRequest.header.appID.isEmpty() ||
                authRequest.header.appID.equals(facetId)) {
            appId = facetId;
            sendAuthenticateAsmRequest(aaid, authRequest);
        } else if (MessageUtils.isHttpsUrl(authRequest.header.appID)) {
            appId = authRequest.header.appID;
            if (skipGettingTrustedFacets) {
                sendAuthenticateAsmRequest(aaid, authRequest);
            } else {
                // From here the callback, not this method, either continues with
                // sendAuthenticateAsmRequest or reports the failure.
                ClientUtil.fetchTrustedFacets(authRequest.header.appID, transactionId,
                        new AuthenticationFacetCallback(this, aaid, authRequest));
            }
        } else {
            activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.PROTOCOL_ERROR, null);
        }
    }

    /**
     * Turns the authenticator output into a one-element response list. The header comes from the
     * stored authRequest. fcParams is the JSON of finalChallengeParams in URL-safe Base64 with no
     * padding or line breaks, the same encoding sent to the ASM as finalChallenge.
     */
    public void sendAuthenticationResponse(AuthenticateOut authenticateOut, List<Extension> exts) {
        AuthenticatorSignAssertion authenticatorSignAssertion = new AuthenticatorSignAssertion();
        authenticatorSignAssertion.assertionScheme = authenticateOut.assertionScheme;
        authenticatorSignAssertion.assertion = authenticateOut.assertion;
        authenticatorSignAssertion.exts = exts;

        AuthenticationResponse authResponse = new AuthenticationResponse();
        authResponse.header = authRequest.header;
        authResponse.fcParams = Base64.encodeToString(MessageUtils.gson.toJson(finalChallengeParams).
                getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        authResponse.assertions = Collections.singletonList(authenticatorSignAssertion);

        List<AuthenticationResponse> authResponses = Collections.singletonList(authResponse);
        // toArray makes the result data a JSON array holding one response object.
        String responseData = MessageUtils.gson.toJson(authResponses.toArray());
        activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.NO_ERROR, responseData);
    }

    /**
     * Finds the policy criteria that match this authenticator under appId, turns them into the key
     * IDs the ASM may use and sends the Authenticate request. An empty key set, a failed check or
     * an exception from the lookup or authenticate call ends as NO_SUITABLE_AUTHENTICATOR.
     */
    public void sendAuthenticateAsmRequest(String aaid, final AuthenticationRequest authenticationRequest) {
        ArrayList<MatchCriteria> matchAcceptedList = new ArrayList<>();
        for (List<MatchCriteria> matchCriteriaList : authenticationRequest.policy.accepted) {
            // Only accepted entries with exactly one criterion are considered. Entries that
            // combine several criteria are skipped, as are criteria that do not match this
            // authenticator.
            if (matchCriteriaList.size() != 1) {
                continue;
            }
            FidoAuthenticator authenticator =
                    authenticatorManager.getAllowedAuthenticatorsMap().get(aaid);
            if (authenticator == null || authenticator.getAuthenticator() == null ||
                    !matchCriteriaList.get(0).matchesAuthenticator(authenticator, appId, false)) {
                continue;
            }
            matchAcceptedList.add(matchCriteriaList.get(0));
        }

        ArrayList<MatchCriteria> matchDisallowedList = new ArrayList<>();
        if (authenticationRequest.policy.disallowed != null) {
            for (MatchCriteria matchCriteria : authenticationRequest.policy.disallowed) {
                FidoAuthenticator authenticator =
                        authenticatorManager.getAllowedAuthenticatorsMap().get(aaid);
                if (authenticator == null || authenticator.getAuthenticator() == null ||
                        !matchCriteria.matchesAuthenticator(authenticator, appId, false)) {
                    continue;
                }
                matchDisallowedList.add(matchCriteria);
            }
        }

        ArrayList<String> acceptedKeyIDs = new ArrayList<>();
        for (MatchCriteria matchCriteria : matchAcceptedList) {
            if (matchCriteria.keyIDs != null)
                acceptedKeyIDs.addAll(matchCriteria.keyIDs);
        }

        ArrayList<String> disallowedKeyIDs = new ArrayList<>();
        for (MatchCriteria matchCriteria : matchDisallowedList) {
            if (matchCriteria.keyIDs != null)
                disallowedKeyIDs.addAll(matchCriteria.keyIDs);
        }

        ArrayList<String> allowedKeyIDs = new ArrayList<>();
        List<String> allKeyIDs = authenticatorManager.getAllKeyIds(appId);
        // Starts from every key registered for appId. With no accepted key IDs, any key that is
        // not disallowed passes; otherwise a key must be accepted and not disallowed. Example:
        // registered k1, k2, k3, accepted k1, k2, disallowed k2 gives k1; with nothing accepted it
        // gives k1 and k3.
        for (String keyId : allKeyIDs) {
            if (acceptedKeyIDs.isEmpty()) {
                if (!disallowedKeyIDs.contains(keyId)) {
                    allowedKeyIDs.add(keyId);
                }
            } else if (acceptedKeyIDs.contains(keyId) && !disallowedKeyIDs.contains(keyId)) {
                allowedKeyIDs.add(keyId);
            }
        }

        finalChallengeParams = new FinalChallengeParams();
        finalChallengeParams.appID = appId;
        finalChallengeParams.challenge = authenticationRequest.challenge;
        finalChallengeParams.facetID = facetId;
        // The channelBinding JSON string passed to the constructor is parsed into its object form
        // here.
        finalChallengeParams.channelBinding = MessageUtils.gson.fromJson(
                channelBinding, ChannelBinding.class);

        // The final challenge is built before this check, so finalChallengeParams is set even when
        // no key qualifies.
        if (allowedKeyIDs.isEmpty()) {
            activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT,
                    ErrorCode.NO_SUITABLE_AUTHENTICATOR, null);
            return;
        }

        AuthenticateIn authenticateRequest = new AuthenticateIn();
        authenticateRequest.appID = appId;
        authenticateRequest.finalChallenge = Base64.encodeToString(
                MessageUtils.gson.toJson(finalChallengeParams).getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

        // Only transactions of the authenticator's tcDisplayContentType are forwarded; the checks
        // above have found one of them.
        if (authenticationRequest.transaction != null && !authenticationRequest.transaction.isEmpty()) {
            authenticateRequest.transaction = new ArrayList<>();
            for (Transaction transaction : authenticationRequest.transaction) {
                if (authenticatorManager.getAllowedAuthenticatorsMap().get(aaid).getAuthenticator().tcDisplayContentType.equals(transaction.contentType))
                    authenticateRequest.transaction.add(transaction);
            }
        } else {
            authenticateRequest.transaction = null;
        }
        // The ASM receives the registered key IDs that the policy allows.
        authenticateRequest.keyIDs = allowedKeyIDs;

        AsmRequest<AuthenticateIn> asmRequest = new AsmRequest<>();
        asmRequest.requestType = Request.Authenticate;
        // The ASM version is copied from the request header's upv, and the authenticator index is
        // fixed at 0.
        asmRequest.asmVersion = authenticationRequest.header.upv;
        asmRequest.authenticatorIndex = 0;
        asmRequest.args = authenticateRequest;
        // The header extensions travel with the request, so checkAsmRequest below validates them.
        asmRequest.exts = authenticationRequest.header.exts;

        try {

            // A failed check throws before the authenticator is reached. On success, callback is
            // handed to the authenticator, which delivers the AuthenticateOut.
            checkAsmRequest(asmRequest);
            authenticatorManager.getAuthenticator(aaid).authenticate(asmRequest, activity, callback);
        } catch (Exception e) {
            LogManager.error("Error while sending auth to ASM: " + e);
            activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT,
                    ErrorCode.NO_SUITABLE_AUTHENTICATOR, null);
        }
    }
}
