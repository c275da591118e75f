/*
 * Exercises the client's rule checks end to end through CgFidoClient: which authenticators a
 * policy admits, how a registration's challenge and appID are vetted against the RP's trusted
 * facets, which transactions and keys an authentication accepts, and how wrong patterns lock the
 * pattern authenticator. Each helper drives one operation. It starts uafOperation with transaction
 * id "tid" and opens the activity that launches. It then draws on the PatternLockDialog if one
 * appeared and reads the result the callback received.
 */
package com.miterio.fidouaf.client;

import static com.miterio.fidouaf.FidoTestSupport.*;
import static org.junit.Assert.*;


import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miterio.fidouaf.authenticator.pattern.PatternLockDialog;
import com.miterio.fidouaf.sdk.AvailableAuthenticator;
import com.miterio.fidouaf.sdk.CgFidoClient;
import com.miterio.fidouaf.sdk.UafOperationResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import facets.ClientUtil;
import fido.security.SecureStorage;

/**
 * The rules the jobs rest on: policy matching, challenge and appID checks, transaction checks and
 * the pattern lockout.
 */
@RunWith(RobolectricTestRunner.class)
public class UafRulesTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * Lists the AAIDs the client offers for a registration request with empty appID, user alice
     * and the given policy JSON. Sorting with natural order (null comparator) makes the assertions
     * independent of the client's order, so "0076#0002" comes before PATTERN_AAID.
     */
    private static List<String> available(CgFidoClient client, String policy) {
        List<String> aaids = new ArrayList<>();
        for (AvailableAuthenticator authenticator : client.getAvailableAuthenticatorList(
                regMessage("", "alice", challenge(), JsonParser.parseString(policy).getAsJsonObject()))) {
            aaids.add(authenticator.aaid);
        }
        aaids.sort(null);
        return aaids;
    }

    /**
     * Runs one pattern registration for alice under the given appID and challenge and returns its
     * error code. If no dialog is found nothing is drawn, so a request the client refuses up front
     * still yields its code. Otherwise the pattern is drawn and OK is pressed, then the pattern is
     * drawn a second time as the confirmation.
     */
    private static short register(CgFidoClient client, String appId, String challenge) {
        Result result = new Result();
        client.uafOperation(regMessage(appId, "alice", challenge, policyFor(PATTERN_AAID, null)), PATTERN_AAID, "tid", result);
        PatternLockDialog dialog = patternDialog(launch());
        if (dialog != null) {
            draw(dialog, PATTERN);
            dialog.okButton.performClick();
            draw(dialog, PATTERN);
        }
        return result.get().errorCode;
    }

    /**
     * Runs one authentication and returns the whole result. A null pattern leaves the dialog
     * untouched, which the lockout test uses when no drawing should be needed.
     */
    private static UafOperationResult authenticate(CgFidoClient client, String message, List<Integer> pattern) {
        Result result = new Result();
        client.uafOperation(message, PATTERN_AAID, "tid", result);
        PatternLockDialog dialog = patternDialog(launch());
        if (dialog != null && pattern != null) {
            draw(dialog, pattern);
        }
        return result.get();
    }

    @Test
    public void policyMatchingNeedsOneCriterionPerGroupAndHonoursDisallowed() throws Exception {
        CgFidoClient client = admittedClient(PATTERN_AAID, "0076#0002");
        String byScheme = "{\"assertionSchemes\":[\"UAFV1TLV\"],\"authenticationAlgorithms\":[2]}";
        // The assertions treat PATTERN_AAID as "0076#0003": naming it admits only the pattern
        // authenticator, and disallowing it below leaves only "0076#0002".
        assertEquals(List.of(PATTERN_AAID), available(client, "{\"accepted\":[[{\"aaid\":[\"0076#0003\"]}]]}"));
        // A criterion by assertion scheme and algorithm matches both admitted authenticators.
        assertEquals(List.of("0076#0002", PATTERN_AAID), available(client, "{\"accepted\":[[" + byScheme + "]]}"));
        // substring(1) drops byScheme's opening brace, so userVerification joins the same
        // criterion, as in {"userVerification":128,"assertionSchemes":[...],...}. That narrows the
        // match to the pattern authenticator.
        assertEquals(List.of(PATTERN_AAID), available(client, "{\"accepted\":[[{\"userVerification\":128," + byScheme.substring(1) + "]]}"));
        assertEquals(List.of("0076#0002"), available(client, "{\"accepted\":[[" + byScheme + "]],\"disallowed\":[{\"aaid\":[\"0076#0003\"]}]}"));
        // A list criterion matches any of its entries, and a group of two criteria rejects every
        // authenticator.
        assertEquals(List.of(PATTERN_AAID), available(client, "{\"accepted\":[[{\"aaid\":[\"0076#0001\",\"0076#0003\"]}]]}"));
        // userVerification 1 with algorithms 1 or 2 picks only "0076#0002", so every field of one
        // criterion must hold for a match.
        assertEquals(List.of("0076#0002"), available(client, "{\"accepted\":[[{\"assertionSchemes\":[\"UAFV1TLV\"],\"authenticationAlgorithms\":[1,2],\"userVerification\":1}]]}"));
        assertEquals(List.of(), available(client, "{\"accepted\":[[{\"aaid\":[\"0076#0003\"]},{\"aaid\":[\"0076#0002\"]}]]}"));
    }

    @Test
    public void registrationChecksTheChallengeAndTheAppId() throws Exception {
        CgFidoClient client = admittedClient(PATTERN_AAID);
        // A 4-byte and a 65-byte challenge are both refused as protocol errors, while challenge()
        // supplies one the client accepts.
        assertEquals(ErrorCode.PROTOCOL_ERROR.id, register(client, "", b64url(new byte[4])));
        assertEquals(ErrorCode.PROTOCOL_ERROR.id, register(client, "", b64url(new byte[65])));
        // A plain http appID is refused as a protocol error.
        assertEquals(ErrorCode.PROTOCOL_ERROR.id, register(client, "http://rp.example/facets", challenge()));
        // An https appID other than the facet id needs the RP's trusted facet list to name it.
        assertEquals(ErrorCode.GET_FACET_ID_FROM_RP_FAIL.id, register(client, "https://rp.example/facets", challenge()));
        List<String> asked = new ArrayList<>();
        // The fake fetch records "appId transactionId" for each call. It answers at once with a
        // facet list naming only another origin, so the facet id is not trusted.
        ClientUtil.netManager = (appId, transactionId, callback) -> {
            asked.add(appId + " " + transactionId);
            callback.onSuccess("{\"trustedFacets\":[{\"version\":{\"major\":1,\"minor\":0},\"ids\":[\"https://other.example\"]}]}");
        };
        assertEquals(ErrorCode.UNTRUSTED_FACET_ID.id, register(client, "https://rp.example/facets", challenge()));
        // This fetch names facetId() and records nothing, so asked keeps only the earlier call.
        ClientUtil.netManager = (appId, transactionId, callback) -> callback.onSuccess(
                "{\"trustedFacets\":[{\"version\":{\"major\":1,\"minor\":0},\"ids\":[\"" + facetId() + "\"]}]}");
        assertEquals(ErrorCode.NO_ERROR.id, register(client, "https://rp.example/facets", challenge()));
        // Exactly one fetch was recorded, for the https appID under the operation's transaction id
        // "tid".
        assertEquals(List.of("https://rp.example/facets tid"), asked);
        // The registration is stored under the RP's appID, not under the facet id.
        assertTrue(client.isRegistered("https://rp.example/facets", "alice", PATTERN_AAID));
        assertFalse(client.isRegistered(facetId(), "alice", PATTERN_AAID));
    }

    @Test
    public void registrationPatternMustBeConfirmedAndCancelDropsTheNewKey() throws Exception {
        CgFidoClient client = admittedClient(PATTERN_AAID);
        Result result = new Result();
        // Starts the registration directly so the dialog can be checked between steps, and result
        // stays empty until the dialog ends.
        client.uafOperation(regMessage("", "alice", challenge(), policyFor(PATTERN_AAID, null)), PATTERN_AAID, "tid", result);
        PatternLockDialog dialog = patternDialog(launch());
        // Three nodes are fewer than the 4 the hint reports, so OK shows that hint instead of
        // moving on.
        draw(dialog, Arrays.asList(0, 1, 2));
        dialog.okButton.performClick();
        assertEquals(app().getString(com.miterio.fidouaf.R.string.cg_pattern_least_node_number_message, 4), dialog.hintTextView.getText().toString());
        // The valid pattern is taken as the first entry, and the second draw must repeat it.
        draw(dialog, PATTERN);
        dialog.okButton.performClick();
        // A different four-node confirmation leaves the dialog open with the not-same hint and
        // reports nothing.
        draw(dialog, Arrays.asList(2, 5, 8, 7));
        assertEquals(app().getString(com.miterio.fidouaf.R.string.cg_pattern_not_same), dialog.hintTextView.getText().toString());
        assertTrue(result.results.isEmpty());

        // Cancelling ends with USER_CANCELLED and stores no registration. The alias check below
        // shows no "cg_authenticator_" key is left for the dropped registration.
        dialog.cancelImageView.performClick();
        assertEquals(ErrorCode.USER_CANCELLED.id, result.get().errorCode);
        assertFalse(client.isRegistered(facetId(), "alice", PATTERN_AAID));
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before aliases() can be read.
        keyStore.load(null);
        for (String alias : java.util.Collections.list(keyStore.aliases())) {
            assertFalse(alias, alias.startsWith("cg_authenticator_"));
        }
    }

    @Test
    public void authenticationChecksTransactionsAndKeyPolicy() throws Exception {
        CgFidoClient client = admittedClient(PATTERN_AAID);
        // Registers alice and pulls her key id out of the registration assertion through the
        // nested TLV fields 3e01, 3e03 and 2e09, base64url-encoded as policyFor takes it.
        String keyId = b64url(tlv(tlv(tlv(assertionBytes(response(registerWithPattern(client, "alice")))).get("3e01")).get("3e03")).get("2e09"));

        // A transaction text of 201 characters is refused as a protocol error.
        char[] longText = new char[201];
        Arrays.fill(longText, 'x');
        assertEquals(ErrorCode.PROTOCOL_ERROR.id, authenticate(client, authMessage("", challenge(), policyFor(PATTERN_AAID, keyId), new String(longText)), PATTERN).errorCode);
        // Unwraps the uafProtocolMessage string to its first request object so the "Pay"
        // transaction can be edited. With an image/png content type that request is refused too.
        JsonObject request = JsonParser.parseString(JsonParser.parseString(authMessage("", challenge(), policyFor(PATTERN_AAID, keyId), "Pay"))
                .getAsJsonObject().get("uafProtocolMessage").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
        request.getAsJsonArray("transaction").get(0).getAsJsonObject().addProperty("contentType", "image/png");
        assertEquals(ErrorCode.PROTOCOL_ERROR.id, authenticate(client, message(request), PATTERN).errorCode);

        // A policy that names no key lets the registered key sign; a disallowed key does not, even
        // where the accepted criteria name it, and another allowed key signs in its place.
        assertEquals(ErrorCode.NO_ERROR.id, authenticate(client, authMessage("", challenge(), policyFor(PATTERN_AAID, null), null), PATTERN).errorCode);
        // The disallowed entry copies the accepted criterion that policyFor builds with alice's
        // key id, so only that key is barred.
        JsonObject policy = policyFor(PATTERN_AAID, null);
        JsonArray disallowed = new JsonArray();
        disallowed.add(policyFor(PATTERN_AAID, keyId).getAsJsonArray("accepted").get(0).getAsJsonArray().get(0));
        policy.add("disallowed", disallowed);
        assertEquals(ErrorCode.NO_SUITABLE_AUTHENTICATOR.id, authenticate(client, authMessage("", challenge(), policy, null), PATTERN).errorCode);
        // bob's registration adds a second key under the same authenticator.
        String bobKey = b64url(tlv(tlv(tlv(assertionBytes(response(registerWithPattern(client, "bob")))).get("3e01")).get("3e03")).get("2e09"));
        JsonArray both = new JsonArray();
        both.add(keyId);
        both.add(bobKey);
        // The accepted criterion now names both keys, but alice's is still disallowed, so the
        // assertion is signed with bob's.
        policy.getAsJsonArray("accepted").get(0).getAsJsonArray().get(0).getAsJsonObject().add("keyIDs", both);
        UafOperationResult signed = authenticate(client, authMessage("", challenge(), policy, null), PATTERN);
        // Authentication assertions carry the key id under 3e02 and 3e04 in place of the
        // registration's 3e01 and 3e03.
        assertEquals(bobKey, b64url(tlv(tlv(tlv(assertionBytes(response(signed))).get("3e02")).get("3e04")).get("2e09")));
    }

    @Test
    public void fiveWrongPatternsLockTheAuthenticatorForAMinute() throws Exception {
        CgFidoClient client = admittedClient(PATTERN_AAID);
        String message = authMessage("", challenge(), policyFor(PATTERN_AAID, null), null);
        registerWithPattern(client, "alice");

        Result result = new Result();
        client.uafOperation(message, PATTERN_AAID, "tid", result);
        PatternLockDialog dialog = patternDialog(launch());
        // Five wrong four-node patterns trip the lockout. The dialog stays open, reports nothing,
        // and its hint names the 60-second wait.
        for (int i = 0; i < 5; i++) {
            draw(dialog, Arrays.asList(6, 7, 8, 5));
        }
        assertTrue(result.results.isEmpty());
        assertTrue(dialog.hintTextView.getText().toString().contains("60"));
        dialog.cancelImageView.performClick();
        assertEquals(ErrorCode.USER_CANCELLED.id, result.get().errorCode);

        // While locked, the next authentication fails with USER_LOCKOUT without any drawing.
        assertEquals(ErrorCode.USER_LOCKOUT.id, authenticate(client, message, null).errorCode);
        // A minute later (the lock time is wall-clock time kept with the patterns):
        SecureStorage.createEncryptedPreferences(app(), "cg_fido_pattern_data").edit()
                .putLong("lock_time", System.currentTimeMillis() - 61_000).commit();
        assertEquals(ErrorCode.NO_ERROR.id, authenticate(client, message, PATTERN).errorCode);
    }
}
