package com.miterio.fidouaf.client;

import static com.miterio.fidouaf.FidoTestSupport.*;
import static org.junit.Assert.*;

import android.hardware.biometrics.BiometricManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miterio.fidouaf.authenticator.pattern.PatternLockDialog;
import com.miterio.fidouaf.sdk.CgFidoClient;
import com.miterio.fidouaf.sdk.CheckPolicyCallback;
import com.miterio.fidouaf.sdk.CheckPolicyResult;
import com.miterio.fidouaf.sdk.DiscoverCallback;
import com.miterio.fidouaf.sdk.DiscoverResult;
import com.miterio.fidouaf.sdk.UafOperationResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import fido.security.KeyStoreAuthenticator;

/**
 * Jobs 2-5 as a caller reaches them: a CgFidoClient call starts FidoClientActivity, the user
 * answers the authenticator, and the UAF message comes back through the callback.
 */
@RunWith(RobolectricTestRunner.class)
public class FidoClientActivityTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts with a new key store and client, so keys and registrations never carry
        // over.
        reset();
    }

    private static PublicKey storedPublicKey(String keyId) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // load(null) is what this key store type needs before it is read; no password or stream is
        // used.
        keyStore.load(null);
        // The alias is built from the facet id and the key id as the reply encodes it, so a key id
        // that does not match what the client stored finds no certificate.
        return keyStore.getCertificate(KeyStoreAuthenticator.keyAlias(facetId(), keyId)).getPublicKey();
    }

    private static boolean verifies(PublicKey key, byte[] data, byte[] signature) throws Exception {
        // ECDSA over SHA-256, with the signature in the DER form that java.security expects.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }

    /**
     * The KRD fields of a registration response, checked for the AAID, the final challenge hash
     * and the surrogate signature; returns the new key id.
     */
    private static String checkRegistration(UafOperationResult result, String aaid) throws Exception {
        assertEquals(ErrorCode.NO_ERROR.id, result.errorCode);
        JsonObject response = response(result);
        assertEquals("Reg", response.getAsJsonObject("header").get("op").getAsString());
        assertEquals("UAFV1TLV", response.getAsJsonArray("assertions").get(0).getAsJsonObject().get("assertionScheme").getAsString());
        // Two nested TLVs: tag 3e01 wraps the registration assertion, and inside it 3e03 is the
        // signed key registration data.
        Map<String, byte[]> assertion = tlv(tlv(assertionBytes(response)).get("3e01"));
        Map<String, byte[]> krd = tlv(assertion.get("3e03"));
        assertEquals(aaid, new String(krd.get("2e0b")));
        // Hashes fcParams as its default-charset bytes, exactly as the string stands in the reply.
        byte[] fcParams = response.get("fcParams").getAsString().getBytes();
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(fcParams), krd.get("2e0a"));
        // The raw key id bytes are turned back into the base64url form used in key aliases and
        // policies.
        String keyId = b64url(krd.get("2e09"));
        PublicKey publicKey = storedPublicKey(keyId);
        // The key written in the reply must equal, byte for byte, the key the key store holds.
        assertArrayEquals(publicKey.getEncoded(), krd.get("2e0c"));
        // The signature covers the whole 3e03 TLV, header included, and sits as 2e06 inside the
        // 3e08 TLV.
        assertTrue(verifies(publicKey, assertion.get("raw:3e03"), tlv(assertion.get("3e08")).get("2e06")));
        return keyId;
    }

    /**
     * Checks an authentication response's signature with the stored key; returns its signed data.
     */
    private static Map<String, byte[]> checkAuthentication(UafOperationResult result, String keyId) throws Exception {
        assertEquals(ErrorCode.NO_ERROR.id, result.errorCode);
        JsonObject response = response(result);
        assertEquals("Auth", response.getAsJsonObject("header").get("op").getAsString());
        // An authentication reply wraps its assertion in 3e02, and the signed data is the inner
        // 3e04 TLV.
        Map<String, byte[]> assertion = tlv(tlv(assertionBytes(response)).get("3e02"));
        Map<String, byte[]> signed = tlv(assertion.get("3e04"));
        assertEquals(PATTERN_AAID, new String(signed.get("2e0b")));
        assertEquals(keyId, b64url(signed.get("2e09")));
        byte[] fcParams = response.get("fcParams").getAsString().getBytes();
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(fcParams), signed.get("2e0a"));
        // Unlike registration, the signature 2e06 lies directly in the assertion, and it must
        // verify with the key stored at registration.
        assertTrue(verifies(storedPublicKey(keyId), assertion.get("raw:3e04"), assertion.get("2e06")));
        return signed;
    }

    private static UafOperationResult authenticateWithPattern(CgFidoClient client, String keyId, String transaction, List<String> shownText) {
        Result result = new Result();
        // The policy names the key id, so only the key registered earlier can match.
        client.uafOperation(authMessage("", challenge(), policyFor(PATTERN_AAID, keyId), transaction), PATTERN_AAID, "tid", result);
        PatternLockDialog dialog = patternDialog(launch());
        // Records the transaction text the dialog shows before drawing; a single stroke is enough
        // here, with no OK click.
        shownText.add(dialog.transactionTextView.getText().toString());
        draw(dialog, PATTERN);
        return result.get();
    }

    @Test
    public void discoverListsAdmittedAuthenticatorsAndCheckPolicyMatchesThem() throws Exception {
        // Admits two AAIDs, so discover is expected to list just these.
        CgFidoClient client = admittedClient(PATTERN_AAID, "0076#0002");
        List<DiscoverResult> discovered = new ArrayList<>();
        client.discover(new DiscoverCallback() {
            @Override
            public void onDiscoverComplete(DiscoverResult result) {
                discovered.add(result);
            }

            @Override
            public void onDiscoverFailed(DiscoverResult result) {
                fail("discover failed: " + result.errorCode);
            }
        });
        // The discover answer comes only once the activity it started has run.
        launch();
        assertEquals(ErrorCode.NO_ERROR.id, discovered.get(0).errorCode);
        JsonObject data = JsonParser.parseString(discovered.get(0).discoveryData).getAsJsonObject();
        List<String> aaids = new ArrayList<>();
        for (com.google.gson.JsonElement authenticator : data.getAsJsonArray("availableAuthenticators")) {
            aaids.add(authenticator.getAsJsonObject().get("aaid").getAsString());
        }
        // Sorted because discover may list authenticators in any order; "0076#0002" sorts before
        // "0076#0003".
        aaids.sort(null);
        assertEquals(List.of("0076#0002", PATTERN_AAID), aaids);

        List<Object> answers = new ArrayList<>();
        CheckPolicyCallback callback = new CheckPolicyCallback() {
            @Override
            public void onCheckPolicyComplete() {
                answers.add("ok");
            }

            @Override
            public void onCheckPolicyFailed(CheckPolicyResult result) {
                answers.add(result.errorCode);
            }
        };
        // Each checkPolicy starts its own activity, so each is launched before the next call,
        // keeping the answers in call order.
        client.checkPolicy(regMessage("", "alice", challenge(), policyFor(PATTERN_AAID, null)), callback);
        launch();
        // The biometric authenticator exists but the licence does not name it.
        client.checkPolicy(regMessage("", "alice", challenge(), policyFor("0076#0001", null)), callback);
        launch();
        assertEquals(List.of("ok", ErrorCode.NO_SUITABLE_AUTHENTICATOR.id), answers);
    }

    @Test
    public void registrationWithPatternGivesSignedSurrogateAssertionAndStoresTheRecord() throws Exception {
        CgFidoClient client = admittedClient(PATTERN_AAID);
        String keyId = checkRegistration(registerWithPattern(client, "alice"), PATTERN_AAID);
        // The deregistration request's context is itself a JSON string holding the keyIDs of the
        // record kept for alice.
        assertTrue(client.isRegistered(facetId(), "alice", PATTERN_AAID));
        String context = JsonParser.parseString(client.createDeRegisterRequestMessage(facetId(), "alice", PATTERN_AAID))
                .getAsJsonObject().get("context").getAsString();
        assertEquals(keyId, JsonParser.parseString(context).getAsJsonObject().get("keyIDs").getAsString());
    }

    @Test
    public void registrationWithBiometricPromptSignsWithTheUnlockedKey() throws Exception {
        // The shadowed manager is told that a strong biometric can authenticate, so the biometric
        // authenticator is usable.
        ShadowBiometricManager sensor = Shadow.extract(app().getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(true);
        sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        CgFidoClient client = admittedClient("0076#0001");
        Result result = new Result();
        client.uafOperation(regMessage("", "bob", challenge(), policyFor("0076#0001", null)), "0076#0001", "tid", result);
        launch();
        // Completes the prompt that the activity opened, as if the user had passed it, and then
        // idles so its callback runs.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        checkRegistration(result.get(), "0076#0001");
        assertTrue(client.isRegistered(facetId(), "bob", "0076#0001"));
    }

    @Test
    public void authenticationSignsARisingCounterAndTheTransactionHash() throws Exception {
        CgFidoClient client = admittedClient(PATTERN_AAID);
        String keyId = checkRegistration(registerWithPattern(client, "alice"), PATTERN_AAID);
        List<String> shown = new ArrayList<>();

        Map<String, byte[]> first = checkAuthentication(authenticateWithPattern(client, keyId, null, shown), keyId);
        // The third byte of 2e0e is 1 after the first authentication and 2 after the second.
        assertEquals(1, first.get("2e0e")[2]);
        // With no transaction, 2e10 is present but empty.
        assertEquals(0, first.get("2e10").length);
        // The 4-byte value in 2e0d, read low byte first, rises from 1 to 2 across the two
        // authentications with the same key.
        assertEquals(1, littleEndianInt(first.get("2e0d"), 0));

        Map<String, byte[]> second = checkAuthentication(authenticateWithPattern(client, keyId, "Pay 100 to Bob", shown), keyId);
        assertEquals(2, second.get("2e0e")[2]);
        // With a transaction, 2e10 carries the SHA-256 of the text's UTF-8 bytes.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("Pay 100 to Bob".getBytes(StandardCharsets.UTF_8)), second.get("2e10"));
        assertEquals(2, littleEndianInt(second.get("2e0d"), 0));
        // Only the second dialog's text is checked; it shows the decoded transaction, not its
        // base64url form.
        assertEquals("Pay 100 to Bob", shown.get(1));
    }

    @Test
    public void deregistrationRemovesTheNamedKeyOrAllKeysOfTheAppId() throws Exception {
        CgFidoClient client = admittedClient(PATTERN_AAID);
        String aliceKey = checkRegistration(registerWithPattern(client, "alice"), PATTERN_AAID);
        String bobKey = checkRegistration(registerWithPattern(client, "bob"), PATTERN_AAID);

        Result named = new Result();
        // Deregistration uses the callback without an AAID, with WithoutAaid turning its answers
        // into a Result.
        client.uafOperation(deregMessage("", PATTERN_AAID, aliceKey), "tid", new WithoutAaid(named));
        launch();
        assertEquals(ErrorCode.NO_ERROR.id, named.get().errorCode);
        // named.get() may be called twice, since destroyFinished() does nothing once the activity
        // is gone.
        assertEquals("[{}]", named.get().message);
        assertFalse(client.isRegistered(facetId(), "alice", PATTERN_AAID));
        assertTrue(client.isRegistered(facetId(), "bob", PATTERN_AAID));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Removing the record also removes the key of that key id from the key store.
        assertFalse(keyStore.containsAlias(KeyStoreAuthenticator.keyAlias(facetId(), aliceKey)));

        Result all = new Result();
        // Empty aaid and keyId remove bob's key too, the only one left for this app.
        client.uafOperation(deregMessage("", "", ""), "tid", new WithoutAaid(all));
        launch();
        assertEquals(ErrorCode.NO_ERROR.id, all.get().errorCode);
        assertFalse(client.isRegistered(facetId(), "bob", PATTERN_AAID));
        assertFalse(keyStore.containsAlias(KeyStoreAuthenticator.keyAlias(facetId(), bobKey)));
    }

    /**
     * The aaid-less callback form, recorded as a Result.
     */
    private static final class WithoutAaid implements com.miterio.fidouaf.sdk.UafOperationWithoutAaidCallback {
        /**
         * The AAID the callback passes is dropped; only the operation result is recorded.
         */
        private final Result result;

        WithoutAaid(Result result) {
            this.result = result;
        }

        @Override
        public void onOperationComplete(String aaid, UafOperationResult operationResult) {
            result.onOperationComplete(operationResult);
        }

        @Override
        public void onOperationFailed(String aaid, UafOperationResult operationResult) {
            result.onOperationFailed(operationResult);
        }
    }
}
