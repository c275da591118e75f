/*
 * Checks that the licence gate governs every client call and that the local queries answer from
 * stored registrations. A test either gets a client from admittedClient with the AAIDs its licence
 * should admit, or calls getInstance after a failed initialize. It then asserts on the callbacks
 * collected by Answers and on the Result from uafOperation. It also checks the "cg_authenticator_"
 * aliases in the AndroidKeyStore, which show whether a key was created or removed.
 */
package com.miterio.fidouaf.sdk;

import static com.miterio.fidouaf.FidoTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.miterio.exception.CGError;
import com.miterio.exception.CGException;
import com.miterio.fidouaf.client.ErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Job 1, the licence gate, and job 6, the client's local calls.
 */
@RunWith(RobolectricTestRunner.class)
public class CgFidoClientTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * Keeps only aliases with the authenticator prefix, so other entries in the store never affect
     * the empty and count checks.
     */
    private static List<String> keyAliases() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        List<String> aliases = new ArrayList<>();
        for (String alias : Collections.list(keyStore.aliases())) {
            if (alias.startsWith("cg_authenticator_")) {
                aliases.add(alias);
            }
        }
        return aliases;
    }

    /**
     * One recorder for three callback interfaces, putting every answer in a single list in call
     * order: a marker string on success, the error code on failure. A test can then assert a whole
     * sequence at once.
     */
    private static final class Answers implements CheckPolicyCallback, DiscoverCallback, DeRegisterCallback {
        final List<Object> answers = new ArrayList<>();

        @Override
        public void onCheckPolicyComplete() {
            answers.add("checked");
        }

        @Override
        public void onCheckPolicyFailed(CheckPolicyResult result) {
            answers.add(result.errorCode);
        }

        @Override
        public void onDiscoverComplete(DiscoverResult result) {
            answers.add("discovered");
        }

        @Override
        public void onDiscoverFailed(DiscoverResult result) {
            answers.add(result.errorCode);
        }

        @Override
        public void onDeRegisterComplete() {
            answers.add("deregistered");
        }

        @Override
        public void onDeRegisterFailed(int errorCode, String message) {
            answers.add(errorCode);
        }
    }

    @Test
    public void initializeFailsOnTheLicenceAndEveryCallAnswersNotInitialized() {
        CgFidoClient client = CgFidoClient.getInstance(app());
        // initialize(null) throws with CG_ERROR_LICENSE_NOT_FOUND, and the client stays
        // uninitialized for every call below.
        CGException refused = assertThrows(CGException.class, () -> client.initialize(null));
        assertEquals(CGError.CG_ERROR_LICENSE_NOT_FOUND, refused.getErrorCode());

        Answers answers = new Answers();
        client.checkPolicy(regMessage("", "alice", challenge(), policyFor(PATTERN_AAID, null)), answers);
        client.discover(answers);
        Result operation = new Result();
        client.uafOperation(regMessage("", "alice", challenge(), policyFor(PATTERN_AAID, null)), PATTERN_AAID, "tid", operation);
        client.deregister(facetId(), "alice", PATTERN_AAID, answers);
        short notInitialized = ErrorCode.SDK_NOT_INITIALIZED.id;
        // List.equals compares boxed values, and a Short never equals an Integer. The deregister
        // failure arrives as an int and so needs the (int) cast, while the check-policy and
        // discover codes match the short id.
        assertEquals(List.of(notInitialized, notInitialized, (int) notInitialized), answers.answers);
        assertEquals(notInitialized, operation.get().errorCode);
        // The refused operation started no activity.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(client.isRegistered(facetId(), "alice", PATTERN_AAID));
        // Local queries give false and an empty list, not an error.
        assertTrue(client.getAllAuthenticatorList(facetId(), "alice").isEmpty());
    }

    @Test
    public void onlyLicensedAuthenticatorsAreListedOrUsed() throws Exception {
        CgFidoClient client = admittedClient(PATTERN_AAID);
        // With only the pattern AAID admitted, the full list holds just that authenticator.
        List<FullAuthenticator> all = client.getAllAuthenticatorList(facetId(), "alice");
        assertEquals(1, all.size());
        assertEquals(PATTERN_AAID, all.get(0).aaid);

        Result operation = new Result();
        // A registration naming an unadmitted AAID ends with NO_SUITABLE_AUTHENTICATOR once its
        // activity runs, and creates no key.
        client.uafOperation(regMessage("", "alice", challenge(), policyFor("0076#0002", null)), "0076#0002", "tid", operation);
        launch();
        assertEquals(ErrorCode.NO_SUITABLE_AUTHENTICATOR.id, operation.get().errorCode);
        assertTrue(keyAliases().isEmpty());
    }

    @Test
    public void localCallsAnswerFromTheStoredRegistrations() throws Exception {
        // Both AAIDs are admitted but only the pattern one is registered, so each per-AAID answer
        // below can be told apart.
        CgFidoClient client = admittedClient(PATTERN_AAID, "0076#0002");
        UafOperationResult registration = registerWithPattern(client, "alice");
        String keyId = b64url(tlv(tlv(tlv(assertionBytes(response(registration))).get("3e01")).get("3e03")).get("2e09"));
        String appId = facetId();

        // isRegistered matches appID, user and AAID together: a change to any one gives false.
        assertTrue(client.isRegistered(appId, "alice", PATTERN_AAID));
        assertFalse(client.isRegistered(appId, "alice", "0076#0002"));
        assertFalse(client.isRegistered(appId, "bob", PATTERN_AAID));
        List<RegisteredAuthenticator> registered = client.getUserRegisteredAuthenticatorList(appId, "alice");
        assertEquals(1, registered.size());
        assertEquals(PATTERN_AAID, registered.get(0).aaid);
        assertNotNull(registered.get(0).registeredTime);
        // Each admitted authenticator is flagged by whether alice registered it.
        for (FullAuthenticator authenticator : client.getAllAuthenticatorList(appId, "alice")) {
            assertEquals(PATTERN_AAID.equals(authenticator.aaid), authenticator.isRegistered);
        }
        // alice's registration does not stop the pattern authenticator being offered to bob.
        List<AvailableAuthenticator> available = client.getAvailableAuthenticatorList(regMessage("", "bob", challenge(), policyFor(PATTERN_AAID, null)));
        assertEquals(PATTERN_AAID, available.get(0).aaid);
        // Only registrations the authentication policy admits are returned: alice's key under the
        // pattern AAID matches, but the same key under "0076#0002" does not.
        List<RegisteredAuthenticator> byPolicy = client.getRegisteredAuthenticatorList(authMessage(appId, challenge(), policyFor(PATTERN_AAID, keyId), null));
        assertEquals(1, byPolicy.size());
        assertTrue(client.getRegisteredAuthenticatorList(authMessage(appId, challenge(), policyFor("0076#0002", keyId), null)).isEmpty());

        Answers answers = new Answers();
        // An AAID with no registration is refused with NO_SUITABLE_AUTHENTICATOR, and the
        // registered one is removed along with its key.
        client.deregister(appId, "alice", "0076#0001", answers);
        client.deregister(appId, "alice", PATTERN_AAID, answers);
        assertEquals(List.of((int) ErrorCode.NO_SUITABLE_AUTHENTICATOR.id, "deregistered"), answers.answers);
        assertFalse(client.isRegistered(appId, "alice", PATTERN_AAID));
        assertTrue(keyAliases().isEmpty());
    }

    @Test
    public void resetWipesKeysAndRecordsAndNeedsInitializeAgain() throws Exception {
        CgFidoClient client = admittedClient(PATTERN_AAID);
        registerWithPattern(client, "alice");
        assertEquals(1, keyAliases().size());

        // reset removes the key, and afterwards the client needs initialize again.
        client.reset();
        assertTrue(keyAliases().isEmpty());
        Result operation = new Result();
        client.uafOperation(authMessage("", challenge(), policyFor(PATTERN_AAID, null), null), PATTERN_AAID, "tid", operation);
        assertEquals(ErrorCode.SDK_NOT_INITIALIZED.id, operation.get().errorCode);

        // A freshly admitted client finds no registration, so reset cleared the records as well as
        // the keys.
        client = admittedClient(PATTERN_AAID);
        assertFalse(client.isRegistered(facetId(), "alice", PATTERN_AAID));
    }
}
