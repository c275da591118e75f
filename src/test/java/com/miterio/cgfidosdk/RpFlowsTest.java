/*
 * Drives the app's FIDO RP flows end to end under Robolectric. setUp starts a local RP server and
 * a FIDO client admitted for two authenticator ids, and joins them through CGFidoRpSdk. Each test
 * opens a transaction with body() and starts a flow. It plays the user's part by starting each
 * requested activity and drawing a pattern or answering the biometric prompt. Finally it checks
 * the callback's answer, the server's events and registrations, and the client's local
 * registration state.
 */
package com.miterio.cgfidosdk;

import static com.miterio.fidouaf.FidoTestSupport.PATTERN;
import static com.miterio.fidouaf.FidoTestSupport.PATTERN_AAID;
import static com.miterio.fidouaf.FidoTestSupport.admittedClient;
import static com.miterio.fidouaf.FidoTestSupport.app;
import static com.miterio.fidouaf.FidoTestSupport.draw;
import static com.miterio.fidouaf.FidoTestSupport.facetId;
import static com.miterio.fidouaf.FidoTestSupport.patternDialog;
import static com.miterio.fidouaf.FidoTestSupport.reset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.util.Base64;

import com.google.gson.JsonParser;
import com.miterio.cgfidosdk.flow.FlowProcessor;
import com.miterio.cgfidosdk.flow.v1.BiometricEmptyActivity;
import com.miterio.cgfidosdk.flow.v1.DeRegFlow;
import com.miterio.cgfidosdk.flow.v1.SignDocHashActivity;
import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.msg.AuthFail;
import com.miterio.cgfidosdk.msg.AuthRequestBody;
import com.miterio.cgfidosdk.msg.AuthSuccess;
import com.miterio.cgfidosdk.msg.DeRegFail;
import com.miterio.cgfidosdk.msg.DeRegRequestBody;
import com.miterio.cgfidosdk.msg.DeRegSuccess;
import com.miterio.cgfidosdk.msg.RegRequestBody;
import com.miterio.cgfidosdk.msg.SdkInfo;
import com.miterio.cgfidosdk.msg.TransactionData;
import com.miterio.cgfidosdk.sdk.AuthCallback;
import com.miterio.cgfidosdk.sdk.CGFidoRpSdk;
import com.miterio.cgfidosdk.sdk.DeRegCallback;
import com.miterio.fidouaf.authenticator.pattern.PatternLockDialog;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.sdk.CgFidoClient;
import com.miterio.fidouaf.sdk.UafOperationResult;
import com.miterio.fidouaf.util.ServerManagerCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lorrelor.RpServerManager;
import standin.rp.RpStandInServer;
import telvilix.OperatorCallback;
import telvilix.RegisterFlow;

/**
 * The RP flows against the stand-in RP server, with the FIDO client (behind its licence gate, set
 * up as the gate admits) answering the UAF requests in between.
 */
@RunWith(RobolectricTestRunner.class)
public class RpFlowsTest {
    /**
     * Second admitted authenticator id; registering with it takes the biometric-prompt branch of
     * register.
     */
    private static final String BIO_AAID = "0076#0001";

    private RpStandInServer server;
    private CgFidoClient client;
    private RpServerManager serverManager;
    private CGFidoRpSdk sdk;
    /**
     * Thread-safe because the test thread polls it while callbacks add to it. Tests read only the
     * first entry, so they clear it between steps.
     */
    private final List<Object> answers = new CopyOnWriteArrayList<>();
    /**
     * Processors handed out when a flow waits for the app's decision. A test resumes such a flow
     * by calling process on the first one.
     */
    private final List<FlowProcessor<Boolean>> processors = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        reset();
        server = new RpStandInServer();
        server.start();
        client = admittedClient(PATTERN_AAID, BIO_AAID);
        serverManager = new RpServerManager();
        // The SDK's manager and the app-side RpServerManager in body() both point at this same
        // server.
        serverManager.setRPServerUrl(server.url());
        sdk = new CGFidoRpSdk(app(), client, serverManager);
        // The shadowed BiometricManager is told a strong biometric can authenticate, so any check
        // of it passes under Robolectric.
        ShadowBiometricManager sensor = Shadow.extract(app().getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(true);
        sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    @After
    public void tearDown() {
        // Only the server needs stopping; everything else is rebuilt in setUp.
        server.stop();
    }

    /**
     * Polls up to 2000 times with 10 ms sleeps, about 20 seconds, idling the main looper each
     * round so posted callbacks run. One more idle follows, then it returns the first element or
     * fails with "no answer".
     */
    private static Object await(List<?> list) throws InterruptedException {
        for (int i = 0; i < 2000 && list.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertFalse("no answer", list.isEmpty());
        return list.get(0);
    }

    /** Starts the activity that a flow asked for. */
    private static <T extends Activity> T next(Class<T> type) throws InterruptedException {
        // Like await, but it fills its own list from activities the app started, sleeping only
        // when none was found. The activity is then built from that same intent and taken through
        // setup, which creates, starts and resumes it.
        List<Intent> started = new CopyOnWriteArrayList<>();
        for (int i = 0; i < 2000 && started.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app()).getNextStartedActivity();
            if (intent != null) started.add(intent);
            else Thread.sleep(10);
        }
        // await's final idle and check also apply here, so a flow that started nothing fails with
        // "no answer".
        assertEquals(type.getName(), ((Intent) await(started)).getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, started.get(0)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** A transaction opened for the account by the app's token call. */
    private <T extends RegRequestBody> T body(T body, String account) throws Exception {
        // The token comes from the app's own RpServerManager, not the SDK's. Its error callbacks
        // are empty, so a failed token request surfaces only as an await timeout.
        ted.android.fartrustapplication.fido.GetTokenBody tokenBody = new ted.android.fartrustapplication.fido.GetTokenBody();
        tokenBody.userAccount = account;
        List<String> tokens = new CopyOnWriteArrayList<>();
        new ted.android.fartrustapplication.fido.RpServerManager(server.url()).getToken(tokenBody, new ServerManagerCallBack() {
            @Override
            public void responseSuccess(String response) {
                tokens.add(response);
            }

            @Override
            public void responseError(String response) {
            }

            @Override
            public void otherFailure(String error) {
            }
        });
        // The response must be a JSON object with token and transactionId strings. Both go into
        // the body together with the account, and the body is returned for chaining.
        com.google.gson.JsonObject token = JsonParser.parseString((String) await(tokens)).getAsJsonObject();
        body.token = token.get("token").getAsString();
        body.transactionId = token.get("transactionId").getAsString();
        body.userAccount = account;
        return body;
    }

    /**
     * Success records the server's status code, so comparisons use an Integer such as 1200.
     * Failure records "code message", so failures are checked by prefix.
     */
    private OperatorCallback<BaseOperatorResult> recorder() {
        return new OperatorCallback<BaseOperatorResult>() {
            @Override
            public void success(BaseOperatorResult result) {
                answers.add(result.getUafMessage().statusCode);
            }

            @Override
            public void fail(int errorCode, String errorMessage) {
                answers.add(errorCode + " " + errorMessage);
            }
        };
    }

    /**
     * For the pattern authenticator the pattern is drawn, OK is tapped and the pattern is drawn
     * again. Any other id passes the current biometric prompt. Returns the first answer and leaves
     * answers empty for the next step.
     */
    private Object register(String account, String aaid) throws Exception {
        answers.clear();
        sdk.register(aaid, body(new RegRequestBody(), account), recorder());
        FidoClientActivity activity = next(FidoClientActivity.class);
        if (aaid.equals(PATTERN_AAID)) {
            PatternLockDialog dialog = patternDialog(activity);
            draw(dialog, PATTERN);
            dialog.okButton.performClick();
            draw(dialog, PATTERN);
        } else {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        }
        Object answer = await(answers);
        answers.clear();
        return answer;
    }

    /**
     * Records success or failure in answers. When the flow asks the app to confirm a transaction,
     * it keeps both the data and the processor that resumes the flow.
     */
    private AuthCallback authCallback(List<TransactionData> transactions) {
        return new AuthCallback() {
            @Override
            public void success(AuthSuccess authSuccess) {
                answers.add(authSuccess);
            }

            @Override
            public void fail(AuthFail authFail) {
                answers.add(authFail);
            }

            @Override
            public void onTransaction(FlowProcessor<Boolean> processor, TransactionData transactionData) {
                transactions.add(transactionData);
                processors.add(processor);
            }
        };
    }

    /**
     * Same pattern for deregistration. customAuthVerified hands over the processor the app uses to
     * continue or stop the flow.
     */
    private DeRegCallback deRegCallback() {
        return new DeRegCallback() {
            @Override
            public void success(DeRegSuccess deRegSuccess) {
                answers.add(deRegSuccess);
            }

            @Override
            public void fail(DeRegFail deRegFail) {
                answers.add(deRegFail);
            }

            @Override
            public void customAuthVerified(FlowProcessor<Boolean> processor) {
                processors.add(processor);
            }
        };
    }

    /**
     * Checks every place a registration lives. The success must name the removed key id, the
     * server must keep none for the account, and the client must no longer hold the account and
     * aaid pair.
     */
    private void assertDeregistered(Object answer, String account, String aaid, String keyId) {
        assertTrue(String.valueOf(answer), answer instanceof DeRegSuccess);
        assertEquals(keyId, ((DeRegSuccess) answer).authenticators.get(0).keyID);
        assertTrue(server.registrationsOf(account).isEmpty());
        assertFalse(client.isRegistered(facetId(), account, aaid));
    }

    @Test
    public void registrationBindsTheDeviceAndKeepsTheClientsKey() throws Exception {
        // Events are strings the server logs per step; the toString message shows them all when a
        // check fails.
        assertEquals(1200, register("alice", PATTERN_AAID));
        assertEquals(1, server.registrationsOf("alice").size());
        assertEquals(facetId(), server.registrationsOf("alice").get(0).appId);
        assertTrue(client.isRegistered(facetId(), "alice", PATTERN_AAID));
        assertTrue(server.events.toString(), server.events.contains("device/binding 1200 alice"));
        assertTrue(server.events.contains("uaf/reg/respond 1200 alice 0076#0003"));
    }

    @Test
    public void authenticationGoesOnOnlyAfterTheAppConfirmsTheTransaction() throws Exception {
        register("alice", PATTERN_AAID);
        List<TransactionData> transactions = new CopyOnWriteArrayList<>();
        AuthRequestBody body = body(new AuthRequestBody(), "alice");
        // The text is registered with the server for this transaction before authenticate. It is
        // later read back from the TransactionData the app receives.
        server.confirmTransaction(body.transactionId, "Pay 100 to Bob");
        sdk.authenticate(PATTERN_AAID, body, authCallback(transactions));
        ((FlowProcessor<Boolean>) await(processors)).process(true);
        // Content arrives as URL-safe Base64 and must decode to the registered text byte for byte.
        assertEquals("Pay 100 to Bob", new String(Base64.decode(transactions.get(0).transactions.get(0).content, Base64.URL_SAFE), StandardCharsets.UTF_8));
        // The client activity starts only after process(true), and a single pattern draw completes
        // authentication.
        draw(patternDialog(next(FidoClientActivity.class)), PATTERN);
        AuthSuccess success = (AuthSuccess) await(answers);
        assertEquals(facetId(), success.appId);
        assertEquals(1, success.messages.size());
        assertTrue(server.events.contains("uaf/auth/respond 1200 alice 0076#0003"));
        // The counter is 1 after one authentication, and the refused run below must leave it
        // there.
        assertEquals(1, server.registrationsOf("alice").get(0).signCounter);

        answers.clear();
        processors.clear();
        body = body(new AuthRequestBody(), "alice");
        server.confirmTransaction(body.transactionId, "Pay 900 to Eve");
        sdk.authenticate(PATTERN_AAID, body, authCallback(transactions));
        ((FlowProcessor<Boolean>) await(processors)).process(false);
        // Refusing the transaction ends the flow with 25028, no activity starts, and nothing is
        // signed.
        assertEquals(25028, ((AuthFail) await(answers)).errorCode);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(1, server.registrationsOf("alice").get(0).signCounter);

        // The user cancels at the authenticator: the RP hears the UAF code, the app the CGError one.
        answers.clear();
        sdk.authenticate(PATTERN_AAID, body(new AuthRequestBody(), "alice"), authCallback(transactions));
        patternDialog(next(FidoClientActivity.class)).cancelImageView.performClick();
        assertEquals(25028, ((AuthFail) await(answers)).errorCode);
        // This is the same 25028 as the refused transaction above, so the app cannot tell the two
        // cases apart by code alone.
        assertTrue(server.events.toString(), server.events.contains("uaf/auth/respond 1200 alice failure reported 3"));
    }

    /**
     * Robolectric's prompt hands back no CryptoObject, so the weak-biometric path (the Signature is
     * made after the prompt) is the one run here.
     */
    @Test
    public void signDocHashPostsASignatureTheServerVerifies() throws Exception {
        // BIO_AAID takes the biometric branch of register.
        assertEquals(1200, register("carol", BIO_AAID));
        // Standard Base64 without line breaks: 32 digest bytes give 44 characters.
        String hash = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest("contract".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        sdk.signDocHash(facetId(), body(new AuthRequestBody(), "carol"), "doc-1", hash, true, new CGFidoRpSdk.SignDocHashFlow.ResultCallback() {
            @Override
            public void reportSuccess(String response) {
                answers.add("success");
            }

            @Override
            public void reportError(int errorCode, String errorMessage) {
                answers.add(errorCode + " " + errorMessage);
            }
        });
        // The signing activity must be started before its prompt can be answered.
        next(SignDocHashActivity.class);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("success", await(answers));
        assertTrue(server.events.toString(), server.events.contains("uaf/ecdsaSign 1200 carol doc-1"));
    }

    @Test
    public void deregistrationWithoutVerificationAndWithFidoAuthentication() throws Exception {
        register("alice", PATTERN_AAID);
        String keyId = server.registrationsOf("alice").get(0).keyId;
        // With strategy 3 the client activity needs no pattern, and one start finishes the
        // deregistration.
        server.deregStrategy = 3;
        sdk.deRegister(PATTERN_AAID, body(new DeRegRequestBody(), "alice"), deRegCallback());
        next(FidoClientActivity.class);
        assertDeregistered(await(answers), "alice", PATTERN_AAID, keyId);

        // register clears answers, so the first run's result cannot satisfy the next await.
        register("alice", PATTERN_AAID);
        keyId = server.registrationsOf("alice").get(0).keyId;
        server.deregStrategy = 1;
        sdk.deRegister(PATTERN_AAID, body(new DeRegRequestBody(), "alice"), deRegCallback());
        // With strategy 1 the pattern is drawn in a first client activity, and the deregistration
        // runs in a second one.
        draw(patternDialog(next(FidoClientActivity.class)), PATTERN);
        next(FidoClientActivity.class);
        assertDeregistered(await(answers), "alice", PATTERN_AAID, keyId);
        assertTrue(server.events.contains("uaf/dereg/respond 1200 alice 0076#0003"));
    }

    @Test
    public void deregistrationWithTheDeviceCredential() throws Exception {
        // Strategy 2 sends the user to BiometricEmptyActivity for a prompt before any client
        // activity.
        server.deregStrategy = 2;
        register("alice", PATTERN_AAID);
        sdk.deRegister(PATTERN_AAID, body(new DeRegRequestBody(), "alice"), deRegCallback());
        next(BiometricEmptyActivity.class);
        // A lockout from the prompt fails with 25501, the server logs 1401, and it keeps the
        // registration.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        assertEquals(25501, ((DeRegFail) await(answers)).errorCode);
        assertTrue(server.events.contains("uaf/dereg 1401 alice verification failed"));
        assertEquals(1, server.registrationsOf("alice").size());

        answers.clear();
        String keyId = server.registrationsOf("alice").get(0).keyId;
        sdk.deRegister(PATTERN_AAID, body(new DeRegRequestBody(), "alice"), deRegCallback());
        next(BiometricEmptyActivity.class);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        next(FidoClientActivity.class);
        assertDeregistered(await(answers), "alice", PATTERN_AAID, keyId);

        // The prompt fails and the app verifies the user itself.
        server.isAvailableAuthDeregByCustomer = true;
        // A fresh registration is needed because the previous step removed it.
        register("alice", PATTERN_AAID);
        keyId = server.registrationsOf("alice").get(0).keyId;
        sdk.deRegister(PATTERN_AAID, body(new DeRegRequestBody(), "alice"), deRegCallback());
        next(BiometricEmptyActivity.class);
        // With app verification allowed, a timeout hands a processor to the app instead of
        // failing, and process(true) leads on to the client activity.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT, "timeout");
        ((FlowProcessor<Boolean>) await(processors)).process(true);
        next(FidoClientActivity.class);
        assertDeregistered(await(answers), "alice", PATTERN_AAID, keyId);
        assertTrue(server.events.toString(), server.events.contains("uaf/dereg alice verified by customer"));
    }

    @Test
    public void deregistrationVerifiedByTheAppAfterTheAuthenticatorFails() throws Exception {
        // Cancelling the pattern dialog no longer fails outright. The app decides through the
        // processor, and process(false) gives 25028 with the registration kept.
        server.isAvailableAuthDeregByCustomer = true;
        register("alice", PATTERN_AAID);
        sdk.deRegister(PATTERN_AAID, body(new DeRegRequestBody(), "alice"), deRegCallback());
        patternDialog(next(FidoClientActivity.class)).cancelImageView.performClick();
        ((FlowProcessor<Boolean>) await(processors)).process(false);
        assertEquals(25028, ((DeRegFail) await(answers)).errorCode);
        assertEquals(1, server.registrationsOf("alice").size());

        answers.clear();
        // processors is cleared so the next await returns the new flow's processor, not the
        // refused one.
        processors.clear();
        String keyId = server.registrationsOf("alice").get(0).keyId;
        sdk.deRegister(PATTERN_AAID, body(new DeRegRequestBody(), "alice"), deRegCallback());
        patternDialog(next(FidoClientActivity.class)).cancelImageView.performClick();
        ((FlowProcessor<Boolean>) await(processors)).process(true);
        // After process(true) a second client activity carries out the deregistration.
        next(FidoClientActivity.class);
        assertDeregistered(await(answers), "alice", PATTERN_AAID, keyId);
        assertTrue(server.events.contains("uaf/dereg/respond 1200 alice verified by customer"));
    }

    /**
     * When the client's UAF deregistration fails, the registration stored under the dereg
     * request's appID is removed locally and the deregistration still succeeds.
     */
    @Test
    public void failedUafDeregistrationFallsBackToTheLocalOne() throws Exception {
        register("alice", PATTERN_AAID);
        // The flow is built directly, and its operation callback is called by hand with no client
        // activity.
        DeRegFlow flow = new DeRegFlow(app(), new SdkInfo(), null, null, client, deRegCallback());
        flow.requestBody = body(new DeRegRequestBody(), "alice");
        DeRegFlow.DeRegOperationCallback fallback = flow.new DeRegOperationCallback(PATTERN_AAID, flow.requestBody.transactionId, null);
        // Taken from the server's record, which the first test shows equals facetId().
        fallback.appId = server.registrationsOf("alice").get(0).appId;
        // A default UafOperationResult is enough to take the failure path.
        fallback.onOperationFailed(new UafOperationResult());
        assertTrue(String.valueOf(answers), await(answers) instanceof DeRegSuccess);
        assertFalse(client.isRegistered(facetId(), "alice", PATTERN_AAID));
    }

    @Test
    public void serverAnswersMapToResults() throws Exception {
        // This one token serves every request below until it is replaced.
        RegRequestBody body = body(new RegRequestBody(), "alice");
        RegisterFlow flow = new RegisterFlow(serverManager);
        // Calling the flow directly yields the raw server answer; 1200 is the status in the
        // success message.
        flow.requestRegister(body, "{\"authenticatorInfo\":{\"aaid\":\"0076#0003\"}}", recorder());
        assertEquals(1200, await(answers));

        // A response whose challenge the server never issued: status 1491, reported as 25500.
        answers.clear();
        // fcParams is Base64 of a JSON object whose challenge the server never handed out.
        String fcParams = Base64.encodeToString("{\"challenge\":\"never-issued\",\"appID\":\"\"}".getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // The escapes build {"uafResponse":"[{\"fcParams\":\"...\"}]"}, the array held as a string
        // just as buildOperation produces it.
        flow.sendRegisterResponse("{\"uafResponse\":\"[{\\\"fcParams\\\":\\\"" + fcParams + "\\\"}]\"}", recorder());
        String refused = (String) await(answers);
        assertTrue(refused, refused.startsWith("25500 ") && refused.contains("1491"));

        // An {errorCode, errorMessage} body passes through.
        answers.clear();
        // Recorded as "401 invalid token": the server's errorCode, a space, then its errorMessage.
        body.token = "unknown";
        flow.requestRegister(body, "{}", recorder());
        assertEquals("401 invalid token", await(answers));

        // Any other error body, and no answer at all.
        answers.clear();
        // A path the server does not serve yields 25202, and a port nobody listens on yields
        // 25150.
        serverManager.setRPServerUrl(server.url() + "elsewhere/");
        flow.requestRegister(body, "{}", recorder());
        assertTrue(String.valueOf(answers), ((String) await(answers)).startsWith("25202 "));
        answers.clear();
        int closedPort;
        // Opening and closing a socket on port 0 yields a free port that is then closed.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        serverManager.setRPServerUrl("http://127.0.0.1:" + closedPort);
        flow.requestRegister(body, "{}", recorder());
        assertTrue(((String) await(answers)).startsWith("25150 "));

        // An empty token never reaches the server.
        answers.clear();
        // answers.get(0) is read without await, so the 25005 callback must run before
        // deviceBinding returns.
        body.token = "";
        flow.deviceBinding(body, "{}", new OperatorCallback<com.miterio.cgfidosdk.model.DeviceBindingOperatorResult>() {
            @Override
            public void success(com.miterio.cgfidosdk.model.DeviceBindingOperatorResult result) {
                answers.add("bound");
            }

            @Override
            public void fail(int errorCode, String errorMessage) {
                answers.add(errorCode);
            }
        });
        assertEquals(25005, answers.get(0));
    }
}
