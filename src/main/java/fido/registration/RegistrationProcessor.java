/*
 * Turns a UAF registration request into a register call to the authenticator named by aaid, and
 * then turns the authenticator's answer into the client's registration response. processRequests
 * checks the username, challenge and policy, and resolves appId from the header or from facetId.
 * It may fetch trusted facets before it calls sendAsmRegister. sendAsmRegister builds the final
 * challenge and the ASM request and hands them to dispatchRequest. Each failure is reported once
 * through activity.sendResult, and processing stops there. processAsmResponse reads the request
 * and finalChallengeParams fields set along that path, so it depends on sendAsmRegister having run
 * first.
 */
package fido.registration;

import android.util.Base64;

import com.miterio.fidouaf.authenticator.msgs.Request;
import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.authenticator.msgs.request.RegisterIn;
import com.miterio.fidouaf.authenticator.msgs.response.RegisterOut;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.client.msgs.AuthenticatorRegistrationAssertion;
import com.miterio.fidouaf.client.msgs.ChannelBinding;
import com.miterio.fidouaf.client.msgs.FinalChallengeParams;
import com.miterio.fidouaf.client.msgs.MatchCriteria;
import com.miterio.fidouaf.client.msgs.RegistrationResponse;
import com.miterio.fidouaf.client.msgs.UAFIntentType;
import com.miterio.fidouaf.client.msgs.uafrequest.RegistrationRequest;
import com.miterio.fidouaf.exception.CGFidoException;
import com.miterio.fidouaf.general.msgs.Extension;
import com.miterio.fidouaf.general.msgs.Version;

import app.asm.AsmCallback;
import app.asm.AsmResponses;
import app.asm.AuthenticatorRegistry;
import applog.manager.LogManager;
import facets.ClientUtil;
import fido.security.MessageUtils;
import tlv.TagType;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import static com.miterio.fidouaf.client.ErrorCode.GET_FACET_ID_FROM_RP_FAIL;
import static com.miterio.fidouaf.client.ErrorCode.INVALID_PARAMETER;
import static com.miterio.fidouaf.client.ErrorCode.PROTOCOL_ERROR;
import static com.miterio.fidouaf.client.ErrorCode.UNSUPPORTED_VERSION;
import static com.miterio.fidouaf.client.ErrorCode.UNTRUSTED_FACET_ID;
import static com.miterio.fidouaf.client.msgs.UAFIntentType.UAF_OPERATION_RESULT;

// Main processor for Registration operations
// 1. Parse -> 2. Security checks -> 3. Dispatch to ASM -> 4. Create response
public final class RegistrationProcessor extends AsmRequestHandler {

    /**
     * Used as appId when the header carries none or the same value. It is also looked up in the
     * fetched trusted facet list and copied into the final challenge.
     */
    public String facetId;
    /**
     * JSON text that is parsed into a ChannelBinding when sendAsmRegister builds the final
     * challenge.
     */
    public String channelBinding;
    /**
     * Assigned at the start of every processRequests call, even when null. processAsmResponse
     * reads its header later.
     */
    public RegistrationRequest request = null;
    /**
     * Stays null until processRequests picks either the header appID or facetId. sendAsmRegister
     * copies it into both the final challenge and the RegisterIn.
     */
    public String appId = null; // appId is facetId or appId inside request
    public FidoClientActivity activity;
    /**
     * Built by sendAsmRegister. Its JSON, Base64url-encoded, is both the finalChallenge sent to
     * the authenticator and the fcParams returned in the response.
     */
    public FinalChallengeParams finalChallengeParams = null;
    /**
     * Passed through dispatchRequest to the authenticator's register call. It also receives the
     * INVALID_PARAMETER failure for a rejected attestation type.
     */
    public AsmCallback<RegisterOut> callback;

    public RegistrationProcessor(String facetId, String channelBinding, AuthenticatorRegistry authenticatorManager, FidoClientActivity activity,AsmCallback<RegisterOut> callback) {

        super(authenticatorManager);

        this.facetId = facetId;
        this.channelBinding = channelBinding;
        this.activity = activity;
        this.callback = callback;
    }

    /*
     * Processes request, ensures it is valid and prepare operation context to call ASM
     */
    public final void processRequests(String aaid, RegistrationRequest request, String transactionId, boolean skipValidateTrustedFacet) {

        // Stored before any check, so a later processAsmResponse reads the request from this call.
        this.request = request;

        // No request to process
        if (request == null) {
            LogManager.debug("reg processRequests: " + skipValidateTrustedFacet + " null");
            // A missing request is reported as UNSUPPORTED_VERSION rather than PROTOCOL_ERROR.
            activity.sendResult(UAF_OPERATION_RESULT, UNSUPPORTED_VERSION, null);
            return;
        }

        LogManager.debug("reg processRequests: " + skipValidateTrustedFacet + " " + request);

        // Parse request

        if (request.username == null || "".equals(request.username)) {
            activity.sendResult(UAF_OPERATION_RESULT, PROTOCOL_ERROR, null);
            return;
        }

        // A missing challenge becomes empty text. That decodes to zero bytes and is then rejected
        // by the 8 to 64 byte length check below.
        if (request.challenge == null) {
            request.challenge = "";
        }

        byte[] serverChallenge = null;
        // Malformed Base64 is a protocol error.
        try {
            // The decoded challenge must be 8 to 64 bytes long. For example, 43 Base64url
            // characters decode to 32 bytes and pass.
            serverChallenge = Base64.decode(request.challenge, Base64.URL_SAFE);
        } catch (IllegalArgumentException e) {
            activity.sendResult(UAF_OPERATION_RESULT, PROTOCOL_ERROR, null);
            return;
        }

        // A request without a policy has no accepted list and is a protocol error below.
        List<List<MatchCriteria>> accepts = request.policy == null ? null : request.policy.accepted;

        if (accepts == null) {
            activity.sendResult(UAF_OPERATION_RESULT, PROTOCOL_ERROR, null);
            return;
        }

        // validate criteria
        boolean validCriteria = true;
        // Every criterion in every accepted group must be valid; a null entry is not.
        for (List<MatchCriteria> accept : accepts) {
            // The break leaves only the inner loop, so later groups are still scanned, but
            // validCriteria stays false once it is cleared.
            for (MatchCriteria or : accept) {
                if (or == null || !or.isValid()) {
                    validCriteria = false;
                    break;
                }
            }
        }
        // policy is non-null here because accepts was read from it. A null disallowed list is
        // allowed, and a null disallowed entry is skipped rather than rejected.
        List<MatchCriteria> disallows = request.policy.disallowed;
        boolean validDisallowCriteria = true;
        if (disallows != null) {
            for (MatchCriteria dis : disallows) {
                if (dis != null && dis.isValid() == false) {
                    validDisallowCriteria = false;
                    break;
                }
            }
        }

        // fields check
        if (!validCriteria || !validDisallowCriteria//
                || request.policy.accepted.isEmpty() //
                || serverChallenge.length < 8 || serverChallenge.length > 64) {
            // Reached when any criterion is invalid, when the accepted list is empty, or when the
            // decoded challenge is shorter than 8 or longer than 64 bytes.
            LogManager.error("policy error");
            activity.sendResult(UAF_OPERATION_RESULT, PROTOCOL_ERROR, null);
            return;
        }

        //check facetId and appId
        if (request.header.appID == null || request.header.appID.isEmpty() || request.header.appID.equals(facetId)) {
            // An absent or empty header appID, or one equal to facetId, needs no trusted-facet
            // lookup.
            LogManager.debug("appId is null, set with facetId");
            appId = facetId;
            sendAsmRegister(aaid, request);
        } else if (MessageUtils.isHttpsUrl(request.header.appID)) {
            // Any other appID must be an https URL. It then becomes appId, and facetId must appear
            // in the facets that URL serves unless the caller skips the check.
            appId = request.header.appID;

            if (skipValidateTrustedFacet) {
                sendAsmRegister(aaid, request);
            } else {
                // The lookup is asynchronous. processRequests returns first, and either
                // sendAsmRegister or an error result runs later from the callback.
                ClientUtil.fetchTrustedFacets(appId, transactionId, new ClientUtil.FacetCallback() {

                    @Override
                    public void onSuccess(String str) {
                        // The facet list is checked against version 1.0.
                        if ((str != null) && (ClientUtil.isFacetTrusted(str, new Version((short) 1, (short) 0), facetId) == true)) {
                            sendAsmRegister(aaid, request);
                        } else {
                            // A null facet list, or one that does not contain facetId, gives
                            // UNTRUSTED_FACET_ID.
                            activity.sendResult(UAF_OPERATION_RESULT, UNTRUSTED_FACET_ID, null);
                        }
                    }

                    @Override
                    public void onFailure(String str) {
                        LogManager.error("get trusted facets fail: " + str);
                        // The failure text is passed back as the result payload.
                        activity.sendResult(UAF_OPERATION_RESULT, GET_FACET_ID_FROM_RP_FAIL, str);
                    }
                });
            }

        } else {
            LogManager.error("parse appid error");
            // An appID that is not absent, does not equal facetId and is not an https URL is a
            // protocol error.
            activity.sendResult(UAF_OPERATION_RESULT, PROTOCOL_ERROR, null);
        }
    }

    /*
     * Processes final response from ASM
     */
    public final void processAsmResponse(RegisterOut out, List<Extension> exs) {

        // Wraps the single authenticator assertion in one RegistrationResponse inside a
        // one-element list, echoing the request header.
        LogManager.debug("reg processASMResponse: " + out);

        AuthenticatorRegistrationAssertion assertion = new AuthenticatorRegistrationAssertion();

        assertion.assertionScheme = out.assertionScheme;
        assertion.assertion = out.assertion;
        assertion.tcDisplayPNGCharacteristics = null;
        assertion.exts = exs;

        RegistrationResponse regResponse = new RegistrationResponse();

        regResponse.header = request.header;
        // Encodes finalChallengeParams with the same flags as sendAsmRegister. fcParams therefore
        // matches the finalChallenge the authenticator received, as long as the object is not
        // replaced in between.
        regResponse.fcParams = Base64.encodeToString(MessageUtils.gson.toJson(this.finalChallengeParams).getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        regResponse.assertions = Collections.singletonList(assertion);

        List<RegistrationResponse> regResponses = Collections.singletonList(regResponse);

        // The response list is serialized with the shared Gson and sent with NO_ERROR.
        activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.NO_ERROR, MessageUtils.gson.toJson(regResponses));
    }

    public final void sendAsmRegister(String aaid, RegistrationRequest request) {

        // Prepare final challenge

        this.finalChallengeParams = new FinalChallengeParams();

        // Uses whatever appId currently holds, which is null if processRequests never set it.
        finalChallengeParams.appID = this.appId;
        finalChallengeParams.challenge = request.challenge;
        finalChallengeParams.facetID = this.facetId;
        // channelBinding is parsed with the shared Gson, whose deserializers reject fields whose
        // JSON type does not match.
        finalChallengeParams.channelBinding = MessageUtils.gson.fromJson(this.channelBinding, ChannelBinding.class);

        // Send to ASM

        RegisterIn in = new RegisterIn();

        in.appID = this.appId;
        in.username = request.username;
        // attestation type tag
        in.attestationType = (short) TagType.TAG_ATTESTATION_BASIC_SURROGATE.id;
        // URL_SAFE, NO_WRAP and NO_PADDING give a single line of Base64url text with no '='
        // padding.
        in.finalChallenge = Base64.encodeToString(MessageUtils.gson.toJson(this.finalChallengeParams).getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

        AsmRequest<RegisterIn> r = new AsmRequest<RegisterIn>();

        r.requestType = Request.Register;
        // The protocol version from the request header is reused as the ASM version.
        r.asmVersion = request.header.upv;
        // Index 0 is fixed, because the authenticator is chosen by aaid in dispatchRequest.
        r.authenticatorIndex = 0;
        r.args = in;
        // Header extensions are forwarded unchanged to the ASM request.
        r.exts = request.header.exts;

        try {
            dispatchRequest(r, aaid, callback);
        } catch (Exception e) {
            LogManager.error("Error while sending reg to ASM: " + e);
            // Any exception thrown while dispatching is reported as NO_SUITABLE_AUTHENTICATOR.
            activity.sendResult(UAF_OPERATION_RESULT, ErrorCode.NO_SUITABLE_AUTHENTICATOR, null);
        }
    }

    public final void dispatchRequest(AsmRequest<RegisterIn> asmRequestObject, String aaid, AsmCallback<RegisterOut> callback) throws CGFidoException {

        // Perform standard ASM checks

        checkAsmRequest(asmRequestObject);

        // Check for attestation type

        if (asmRequestObject.args.attestationType != null &&//
                !(asmRequestObject.args.attestationType == 11781 //
                        || asmRequestObject.args.attestationType == 15879 //
                        || asmRequestObject.args.attestationType == TagType.TAG_ATTESTATION_BASIC_SURROGATE.id //
                        || asmRequestObject.args.attestationType == 15881)) {

            // An attestation type outside the four accepted values is reported through the
            // callback, and nothing is dispatched. A null type skips this check.
            callback.onFailure(AsmResponses.errorResponse(INVALID_PARAMETER, asmRequestObject.exts, "reg asm request invalid: " + asmRequestObject));

            return;
        }
        // The authenticator is the one the chosen aaid names.
        authenticatorManager.getAuthenticator(aaid).register(asmRequestObject, activity, callback);
    }
}
