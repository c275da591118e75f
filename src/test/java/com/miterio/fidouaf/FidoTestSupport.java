/*
 * Test helpers for driving the FIDO UAF client under Robolectric. reset() and admittedClient()
 * prepare a fresh client whose licence names chosen AAIDs; a client call then starts
 * FidoClientActivity, which launch() builds from the recorded intent and keeps in current so that
 * Result.get() can tear it down once it has finished. The message builders produce server requests
 * whose uafProtocolMessage is a JSON array encoded as a string, and response(), assertionBytes()
 * and tlv() take a reply apart again. Reflection helpers overwrite the client's and licence
 * manager's private and static fields, which the tests need to do in place of the real licence
 * gate.
 */
package com.miterio.fidouaf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;


import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miterio.exception.CGException;
import com.miterio.fidouaf.authenticator.pattern.PatternLockDialog;
import com.miterio.fidouaf.authenticator.pattern.PatternLockView;
import com.miterio.fidouaf.client.FidoClientActivity;
import com.miterio.fidouaf.sdk.CgFidoClient;
import com.miterio.fidouaf.sdk.UafOperationCallback;
import com.miterio.fidouaf.sdk.UafOperationResult;
import com.miterio.fidouaf.sdk.config.FidoClientConfig;
import com.miterio.fidouaf.sdk.license.LicenseManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.asm.AuthenticatorRegistry;
import facets.ClientUtil;
import license.License;
import standin.keystore.AndroidKeyStoreProvider;

/**
 * Shared steps of the FIDO client tests: a fresh key store and client, the licence state the gate
 * would admit, UAF requests, the pattern the user draws and a TLV reader.
 */
public final class FidoTestSupport {
    /**
     * The pattern authenticator's AAID, used both to name it in the licence and as the policy
     * criterion.
     */
    public static final String PATTERN_AAID = "0076#0003";
    /**
     * Nodes of the 3x3 grid numbered row by row, as draw() maps them: 0,1,2 is the top row, then 5
     * and 8 go down the right column.
     */
    public static final List<Integer> PATTERN = Arrays.asList(0, 1, 2, 5, 8);

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Installs the key store stand-in, gives the app a signing certificate (for its facet id) and
     * forgets the client of an earlier test.
     */
    public static void reset() throws Exception {
        AndroidKeyStoreProvider.install();
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        // The app needs some signing certificate for facetId() to be computed; any fixed bytes
        // will do, as long as they stay the same across the test.
        info.signatures = new Signature[]{new Signature(new byte[]{0x30, 0x01, 0x02, 0x03})};
        // Nulling the singletons makes the next getInstance() build a fresh client, authenticator
        // manager and licence manager.
        setStatic(CgFidoClient.class, "instance", null);
        setStatic(CgFidoClient.class, "authenticatorManager", null);
        setStatic(LicenseManager.class, "instance", null);
        // These callbacks are statics on the activity, so a callback left over from an earlier
        // test could otherwise receive this test's answer.
        FidoClientActivity.operationCallback = null;
        FidoClientActivity.operationWithoutAaidCallback = null;
        FidoClientActivity.discoverCallback = null;
        FidoClientActivity.checkPolicyCallback = null;
        ClientUtil.netManager = null;
        // Forgets the controller of an earlier test so that destroyFinished() never acts on it.
        current = null;
    }

    public static String facetId() {
        return ClientUtil.getFacetId(app(), app().getPackageName());
    }

    /**
     * Runs initialize, which stops at the licence gate, then sets up what the gate admits for the
     * given AAIDs: a verified licence naming them and a registry refreshed under it.
     */
    public static CgFidoClient admittedClient(String... aaids) throws Exception {
        CgFidoClient client = CgFidoClient.getInstance(app());
        try {
            // initialize is still run so the client does whatever setup comes before the licence
            // check; the exception it throws for the missing licence is expected and ignored.
            client.initialize(new FidoClientConfig(), null);
        } catch (CGException expected) {
            // no licence here
        }
        JsonObject licence = new JsonObject();
        JsonArray list = new JsonArray();
        for (String aaid : aaids) {
            list.add(aaid);
        }
        licence.add("aaid", list);
        // The licence is placed straight into the manager's private field, so it is never checked
        // against any signature; its JSON holds only the "aaid" list.
        setField(LicenseManager.getInstance(), "license", new License(licence.toString()));
        AuthenticatorRegistry registry = new AuthenticatorRegistry(app(), new FidoClientConfig());
        // Refreshed after the licence is in place, so the registry's allowed set is built from the
        // AAIDs just listed.
        registry.refreshAllowed();
        setStatic(CgFidoClient.class, "authenticatorManager", registry);
        // initialize never reached the point of setting isInit, so it is set by hand to let the
        // later client calls go ahead.
        setField(client, "isInit", true);
        return client;
    }

    /**
     * Starts the FidoClientActivity that the last client call asked for.
     */
    public static FidoClientActivity launch() {
        // Takes and removes the intent the client's last call started; if no activity was started
        // it is null, and the build below fails.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        current = Robolectric.buildActivity(FidoClientActivity.class, intent).setup();
        // Runs the work the activity posted while starting, such as showing its dialog or
        // answering a discover request.
        ShadowLooper.idleMainLooper();
        return current.get();
    }

    /**
     * Controller of the activity launch() started last; null after reset() or once
     * destroyFinished() has torn it down.
     */
    private static ActivityController<FidoClientActivity> current;

    /**
     * Takes the activity that finished after answering through its end, as the device does.
     */
    static void destroyFinished() {
        // Idling first lets a finish() that is still queued on the main looper take effect before
        // isFinishing() is checked.
        ShadowLooper.idleMainLooper();
        if (current != null && current.get().isFinishing()) {
            // Takes the activity through pause, stop and destroy, so whatever runs at teardown
            // runs before the test reads the result.
            current.pause().stop().destroy();
            current = null;
        }
    }

    public static PatternLockDialog patternDialog(FidoClientActivity activity) {
        // Idles first so any fragment transaction still pending has been committed before the
        // fragments are listed.
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PatternLockDialog) {
                return (PatternLockDialog) fragment;
            }
        }
        // No PatternLockDialog is shown, for example when the activity answered without asking the
        // user.
        return null;
    }

    /**
     * Draws the nodes on the dialog's lock view with one touch stroke.
     */
    public static void draw(PatternLockDialog dialog, List<Integer> nodes) {
        PatternLockView view = dialog.patternLockView;
        for (int i = 0; i < nodes.size(); i++) {
            int node = nodes.get(i);
            // Each node maps to the centre of its grid cell: node 5 has column 5 % 3 = 2, so x =
            // width * 5/6, and row 5 / 3 = 1, so y = height * 3/6.
            float x = view.getWidth() * (node % 3 * 2 + 1) / 6f;
            float y = view.getHeight() * (node / 3 * 2 + 1) / 6f;
            // Event times count up from 0; the first node presses and every later node moves, so
            // the nodes form one continuous stroke.
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The release closes the stroke at a time just after the last move.
        view.dispatchTouchEvent(MotionEvent.obtain(0, nodes.size(), MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Registers the user with the pattern authenticator and returns the client's result.
     */
    public static UafOperationResult registerWithPattern(CgFidoClient client, String username) {
        Result result = new Result();
        // The empty appID and the "tid" argument are passed unchanged; the callback only gathers
        // answers, and get() reads them once the pattern has been drawn.
        client.uafOperation(regMessage("", username, challenge(), policyFor(PATTERN_AAID, null)), PATTERN_AAID, "tid", result);
        PatternLockDialog dialog = patternDialog(launch());
        // The pattern is drawn, confirmed with OK and drawn again; only after the second stroke is
        // exactly one answer expected.
        draw(dialog, PATTERN);
        dialog.okButton.performClick();
        draw(dialog, PATTERN);
        return result.get();
    }

    public static String challenge() {
        // A fixed challenge, so every request in a test carries the same one.
        return b64url("server-challenge-0123456789".getBytes(StandardCharsets.UTF_8));
    }

    public static String b64url(byte[] bytes) {
        // URL-safe alphabet with no padding or line breaks: 3 bytes become 4 characters with no
        // '=' at the end.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Builds accepted as a list of groups holding criteria objects; here there is one group with
     * one criterion, and keyIDs is added only when keyId is not null.
     */
    public static JsonObject policyFor(String aaid, String keyId) {
        JsonObject criteria = new JsonObject();
        JsonArray aaids = new JsonArray();
        aaids.add(aaid);
        criteria.add("aaid", aaids);
        if (keyId != null) {
            JsonArray keyIds = new JsonArray();
            keyIds.add(keyId);
            criteria.add("keyIDs", keyIds);
        }
        JsonArray group = new JsonArray();
        group.add(criteria);
        JsonArray accepted = new JsonArray();
        accepted.add(group);
        JsonObject policy = new JsonObject();
        policy.add("accepted", accepted);
        return policy;
    }

    /**
     * Every request claims protocol version 1.1 and carries the same fixed serverData.
     */
    private static JsonObject header(String op, String appId) {
        JsonObject upv = new JsonObject();
        upv.addProperty("major", 1);
        upv.addProperty("minor", 1);
        JsonObject header = new JsonObject();
        header.add("upv", upv);
        header.addProperty("op", op);
        header.addProperty("appID", appId);
        header.addProperty("serverData", "server-data");
        return header;
    }

    /**
     * The UAF message a server sends: {"uafProtocolMessage": "[request]"}.
     */
    public static String message(JsonObject request) {
        JsonArray array = new JsonArray();
        array.add(request);
        JsonObject message = new JsonObject();
        // The array goes in as a string, not as a JSON value, so a reader must parse twice, as
        // response() does.
        message.addProperty("uafProtocolMessage", array.toString());
        return message.toString();
    }

    public static String regMessage(String appId, String username, String challenge, JsonObject policy) {
        JsonObject request = new JsonObject();
        request.add("header", header("Reg", appId));
        request.addProperty("challenge", challenge);
        request.addProperty("username", username);
        request.add("policy", policy);
        return message(request);
    }

    public static String authMessage(String appId, String challenge, JsonObject policy, String transactionText) {
        JsonObject request = new JsonObject();
        request.add("header", header("Auth", appId));
        request.addProperty("challenge", challenge);
        request.add("policy", policy);
        // Without text, the request has no transaction field at all rather than an empty list.
        if (transactionText != null) {
            JsonObject transaction = new JsonObject();
            transaction.addProperty("contentType", "text/plain");
            transaction.addProperty("content", b64url(transactionText.getBytes(StandardCharsets.UTF_8)));
            JsonArray transactions = new JsonArray();
            transactions.add(transaction);
            request.add("transaction", transactions);
        }
        return message(request);
    }

    /**
     * The tests pass empty strings for aaid and keyId to ask for every key of the app to be
     * removed.
     */
    public static String deregMessage(String appId, String aaid, String keyId) {
        JsonObject entry = new JsonObject();
        entry.addProperty("aaid", aaid);
        entry.addProperty("keyID", keyId);
        JsonArray authenticators = new JsonArray();
        authenticators.add(entry);
        JsonObject request = new JsonObject();
        request.add("header", header("Dereg", appId));
        request.add("authenticators", authenticators);
        return message(request);
    }

    /**
     * The one response object of a result's UAF message.
     */
    public static JsonObject response(UafOperationResult result) {
        // The outer JSON holds the inner array as a string, so the message is parsed twice and
        // only the first response is kept.
        String protocolMessage = JsonParser.parseString(result.uafMessage).getAsJsonObject().get("uafProtocolMessage").getAsString();
        return JsonParser.parseString(protocolMessage).getAsJsonArray().get(0).getAsJsonObject();
    }

    public static byte[] assertionBytes(JsonObject response) {
        String assertion = response.getAsJsonArray("assertions").get(0).getAsJsonObject().get("assertion").getAsString();
        // Reads the first assertion only, undoing the URL-safe encoding the client used.
        return Base64.decode(assertion, Base64.URL_SAFE);
    }

    /**
     * Reads little-endian UAF TLVs: tag to value, and "raw:" + tag to the whole TLV.
     */
    public static Map<String, byte[]> tlv(byte[] data) {
        // A LinkedHashMap keeps the tags in stream order; a tag that appears twice keeps only its
        // last value.
        Map<String, byte[]> map = new LinkedHashMap<>();
        int i = 0;
        // Stops once fewer than 4 bytes are left, so a short trailing fragment is skipped without
        // error.
        while (i + 4 <= data.length) {
            // Low byte first: bytes 0x01 0x3e give 0x3e01, keyed as "3e01" (toHexString writes
            // lower case with no leading zeros).
            int tag = (data[i] & 0xff) | (data[i + 1] & 0xff) << 8;
            int length = (data[i + 2] & 0xff) | (data[i + 3] & 0xff) << 8;
            // If the length runs past the end of data, copyOfRange pads the value with zero bytes
            // instead of throwing.
            map.put(Integer.toHexString(tag), Arrays.copyOfRange(data, i + 4, i + 4 + length));
            map.put("raw:" + Integer.toHexString(tag), Arrays.copyOfRange(data, i, i + 4 + length));
            // Moves past the 4-byte header and the value to the next tag.
            i += 4 + length;
        }
        return map;
    }

    /**
     * Low byte first: bytes 01 00 00 00 give 1; the array must hold offset + 4 bytes.
     */
    public static int littleEndianInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8 | (bytes[offset + 2] & 0xff) << 16 | (bytes[offset + 3] & 0xff) << 24;
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on this exact class, not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void setField(Object target, String name, Object value) throws Exception {
        // Looks the field up on the runtime class, so a field declared on a superclass is not
        // found.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Records the one answer a UafOperationCallback gets.
     */
    public static final class Result implements UafOperationCallback {
        /**
         * Every answer is kept, success or failure, so that get() can tell when more than one
         * arrived.
         */
        public final List<UafOperationResult> results = new ArrayList<>();
        public boolean complete;

        @Override
        public void onOperationComplete(UafOperationResult result) {
            // Only a success sets complete; a failure adds a result and leaves it false.
            complete = true;
            results.add(result);
        }

        @Override
        public void onOperationFailed(UafOperationResult result) {
            results.add(result);
        }

        public UafOperationResult get() {
            // Tears down the finished activity first, so any answer sent during teardown is
            // counted too.
            destroyFinished();
            // Fails with no answer and also with two, for example a success followed by a failure.
            if (results.size() != 1) {
                throw new AssertionError("expected one answer, got " + results.size());
            }
            return results.get(0);
        }
    }
}
