// Stand-in for the FIDO UAF relying-party server and the app's token server (a sign-in service
// that cannot be had here). A plain HTTP server on 127.0.0.1 and a free port serving the endpoints
// that lorrelor.RpServerManager and ted.android.fartrustapplication.fido.RpServerManager call:
// it issues tokens and UAF requests with fresh challenges, checks the client's answers (challenge,
// final challenge hash, key, signature, counter, transaction hash), keeps what was registered and
// answers {"uafMessage":{"uafRequest":..,"statusCode":..}} or an {errorCode, errorMessage} body.
// Run it alone with: java standin.rp.RpStandInServer [port]
package standin.rp;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves a loopback HTTP endpoint set under /api/v2/ that plays the relying-party side of FIDO UAF
 * registration, authentication and deregistration, plus token issue and a document-hash signature
 * check. uaf/token and sdk/info need no bearer token; every other path maps the token to its
 * account, and a transactionId query parameter overrides the transaction that belongs to the
 * token. The get calls store a Pending under a fresh random challenge, and each respond call
 * removes that challenge, parses the assertion TLV, checks the final challenge hash and the
 * signature, and then stores or updates a Registration. Each transaction's outcome goes into an
 * info object that uaf/info returns, and the events list gets one line per call. All routing runs
 * under the instance lock.
 */
public final class RpStandInServer {
    public static final int OK = 1200;
    public static final int UNAUTHORIZED = 1401;
    public static final int NOT_FOUND = 1404;
    public static final int UNKNOWN_KEY_ID = 1481;
    public static final int REQUEST_INVALID = 1491;

    private static final String ALLOWED_AAIDS = "0076#0001,0076#0003";

    /** One registered key. */
    public static final class Registration {
        public String userAccount;
        public String aaid;
        public String keyId;
        public String appId;
        public byte[] publicKey;
        public long signCounter;
    }

    /** What a UAF request was issued for; removed when answered. */
    private static final class Pending {
        String token;
        String op;
        String purpose;
        String aaid;
        String transactionText;
    }

    /** The sdk/info answer; tests and tries set it. */
    public int deregStrategy = 1;
    public boolean isAvailableAuthDeregByCustomer;

    public final List<Registration> registrations = new ArrayList<>();
    /** One line per accepted or refused call, e.g. "reg/respond 1200 alice 0076#0003". */
    public final List<String> events = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> tokenTransactions = new HashMap<>();
    private final Map<String, Pending> challenges = new HashMap<>();
    private final Map<String, String> confirmTexts = new HashMap<>();
    private final Map<String, Boolean> verifiedDereg = new HashMap<>();
    private final Map<String, JsonObject> infos = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        RpStandInServer standIn = new RpStandInServer();
        standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("RP stand-in at " + standIn.url());
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v2/", this::handle);
        server.start();
    }

    public void start() throws IOException {
        start(0);
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The next authentication requests of this transaction ask the user to confirm text. */
    public synchronized void confirmTransaction(String transactionId, String text) {
        confirmTexts.put(transactionId, text);
    }

    public synchronized List<Registration> registrationsOf(String userAccount) {
        List<Registration> found = new ArrayList<>();
        for (Registration r : registrations) {
            if (r.userAccount.equals(userAccount)) found.add(r);
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/v2/".length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        Object[] answer;
        synchronized (this) {
            try {
                answer = route(path, query, body, token);
            } catch (RuntimeException e) {
                answer = new Object[]{400, error(400, "malformed request: " + e)};
            }
        }
        byte[] bytes = answer[1].toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object[] route(String path, Map<String, String> query, String body, String token) {
        switch (path) {
            case "uaf/token":
            case "uaf/token/device":
                return issueToken(path, json(body).get("userAccount").getAsString());
            case "sdk/info": {
                JsonObject info = new JsonObject();
                info.addProperty("deregStrategy", deregStrategy);
                info.addProperty("isAvailableAuthDeregByCustomer", isAvailableAuthDeregByCustomer);
                return ok(info);
            }
            default:
        }
        String account = token == null ? null : tokens.get(token);
        if (account == null) {
            events.add(path + " refused: token");
            return new Object[]{401, error(401, "invalid token")};
        }
        String transactionId = query.containsKey("transactionId") ? query.get("transactionId") : tokenTransactions.get(token);
        switch (path) {
            case "uaf/policy": {
                JsonObject policy = new JsonObject();
                policy.add("policy", policy(ALLOWED_AAIDS.split(","), null));
                return ok(policy);
            }
            case "uaf/info": {
                JsonObject info = infos.get(transactionId);
                if (info == null) return new Object[]{404, error(404, "no such transaction")};
                if ("true".equals(query.get("clean"))) infos.remove(transactionId);
                return ok(info);
            }
            case "device/binding": {
                info(transactionId, account).add("deviceInfo", json(body).get("deviceInfo"));
                return status(path, account, OK, null);
            }
            case "uaf/reg/get":
                return registrationRequest(token, account, aaidOf(json(body)));
            case "uaf/reg/respond":
                return registrationResponse(token, account, transactionId, json(body));
            case "uaf/auth/get":
                return authenticationRequest(path, token, account, aaidOf(json(body)), transactionId, "auth");
            case "uaf/dereg/get":
                return authenticationRequest(path, token, account, aaidOf(json(body)), transactionId, "dereg");
            case "uaf/auth/respond":
            case "uaf/dereg/respond":
                return authenticationResponse(path, token, account, transactionId, json(body));
            case "uaf/dereg":
                return deregistration(account, transactionId, json(body));
            case "uaf/ecdsaSign":
                return signedDocHash(account, transactionId, json(body));
            default:
                return new Object[]{404, "no such endpoint"};
        }
    }

    private Object[] issueToken(String path, String userAccount) {
        String token = randomB64(24);
        String transactionId = randomB64(12);
        tokens.put(token, userAccount);
        tokenTransactions.put(token, transactionId);
        info(transactionId, userAccount);
        events.add(path + " " + userAccount);
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.addProperty("transactionId", transactionId);
        return new Object[]{200, answer};
    }

    private Object[] registrationRequest(String token, String account, String aaid) {
        JsonObject request = uafRequest("Reg", "", token, aaid, "reg", null);
        request.addProperty("username", account);
        request.add("policy", policy(new String[]{aaid}, null));
        return uafRequests("uaf/reg/get", account, request);
    }

    private Object[] registrationResponse(String token, String account, String transactionId, JsonObject body) {
        JsonObject response = firstResponse(body);
        Pending pending = takeChallenge(response, token, "Reg");
        if (pending == null) return status("uaf/reg/respond", account, REQUEST_INVALID, "unknown challenge");
        JsonObject assertion = response.getAsJsonArray("assertions").get(0).getAsJsonObject();
        Tlv tlv = new Tlv(b64(assertion.get("assertion").getAsString()));
        String aaid = new String(tlv.value(0x2E0B), StandardCharsets.US_ASCII);
        byte[] publicKey = tlv.value(0x2E0C);
        // The registration signature is checked only with the public key carried in the same
        // assertion, and the attestation certificate tag and any metadata are never read, so every
        // authenticator is handled like surrogate attestation; a UAF server using basic full
        // attestation verifies that signature against the attestation certificate chain instead.
        // Neither this check nor takeChallenge looks at the facetID inside fcParams, although the
        // UAF protocol has the server match it against its trusted facets.
        if (!aaid.equals(pending.aaid) || !hashMatches(tlv.value(0x2E0A), response.get("fcParams").getAsString())
                || !verify(publicKey, "SHA256withECDSA", tlv.raw(0x3E03), tlv.value(0x2E06))) {
            return status("uaf/reg/respond", account, REQUEST_INVALID, "assertion not valid");
        }
        Registration registration = new Registration();
        registration.userAccount = account;
        registration.aaid = aaid;
        registration.keyId = b64(tlv.value(0x2E09));
        registration.appId = finalChallenge(response).get("appID").getAsString();
        registration.publicKey = publicKey;
        registrations.add(registration);
        info(transactionId, account).addProperty("registered", aaid);
        return status("uaf/reg/respond", account, OK, aaid);
    }

    private Object[] authenticationRequest(String path, String token, String account, String aaid, String transactionId, String purpose) {
        List<String> keyIds = new ArrayList<>();
        String appId = null;
        for (Registration r : registrationsOf(account)) {
            if (r.aaid.equals(aaid)) {
                keyIds.add(r.keyId);
                appId = r.appId;
            }
        }
        if (appId == null) {
            events.add(path + " refused: not registered " + account);
            return new Object[]{404, error(NOT_FOUND, "not registered")};
        }
        String text = "auth".equals(purpose) ? confirmTexts.get(transactionId) : null;
        JsonObject request = uafRequest("Auth", appId, token, aaid, purpose, text);
        request.add("policy", policy(new String[]{aaid}, keyIds));
        if (text != null) {
            JsonObject transaction = new JsonObject();
            transaction.addProperty("contentType", "text/plain");
            transaction.addProperty("content", b64(text.getBytes(StandardCharsets.UTF_8)));
            JsonArray transactions = new JsonArray();
            transactions.add(transaction);
            request.add("transaction", transactions);
        }
        return uafRequests(path, account, request);
    }

    /** A client's signed answer, or the report of its failure (no uafResponse). */
    private Object[] authenticationResponse(String path, String token, String account, String transactionId, JsonObject body) {
        int resultCode = body.getAsJsonObject("uafOperationResult").get("errorCode").getAsInt();
        boolean byCustomer = body.has("isAuthByCustomer") && body.get("isAuthByCustomer").getAsBoolean();
        if (resultCode != 0) {
            info(transactionId, account).addProperty("failure", resultCode);
            return status(path, account, OK, "failure reported " + resultCode);
        }
        if (byCustomer) {
            if (!isAvailableAuthDeregByCustomer) return status(path, account, UNAUTHORIZED, "customer verification not allowed");
            verifiedDereg.put(transactionId, true);
            return status(path, account, OK, "verified by customer");
        }
        JsonObject response = firstResponse(body);
        Pending pending = takeChallenge(response, token, "Auth");
        if (pending == null) return status(path, account, REQUEST_INVALID, "unknown challenge");
        Tlv tlv = new Tlv(b64(response.getAsJsonArray("assertions").get(0).getAsJsonObject().get("assertion").getAsString()));
        Registration registration = null;
        String keyId = b64(tlv.value(0x2E09));
        for (Registration r : registrationsOf(account)) {
            if (r.keyId.equals(keyId) && r.aaid.equals(pending.aaid)) registration = r;
        }
        if (registration == null) return status(path, account, UNKNOWN_KEY_ID, "unknown key");
        byte[] counter = tlv.value(0x2E0D);
        long signCounter = counter == null ? 0 : (counter[0] & 0xFFL) | (counter[1] & 0xFFL) << 8 | (counter[2] & 0xFFL) << 16 | (counter[3] & 0xFFL) << 24;
        byte[] contentHash = tlv.value(0x2E10);
        boolean transactionOk = pending.transactionText == null
                ? contentHash == null || contentHash.length == 0
                : Arrays.equals(contentHash, sha256(pending.transactionText.getBytes(StandardCharsets.UTF_8)));
        if (!hashMatches(tlv.value(0x2E0A), response.get("fcParams").getAsString()) || !transactionOk
                || signCounter <= registration.signCounter
                || !verify(registration.publicKey, "SHA256withECDSA", tlv.raw(0x3E04), tlv.value(0x2E06))) {
            return status(path, account, REQUEST_INVALID, "assertion not valid");
        }
        registration.signCounter = signCounter;
        if ("dereg".equals(pending.purpose)) verifiedDereg.put(transactionId, true);
        else info(transactionId, account).addProperty("authenticated", registration.aaid);
        return status(path, account, OK, registration.aaid);
    }

    /** The verified status of a deregistration; on success the dereg request for its keys. */
    private Object[] deregistration(String account, String transactionId, JsonObject body) {
        String aaid = aaidOf(body);
        if (!body.get("authResult").getAsBoolean()) {
            return status("uaf/dereg", account, UNAUTHORIZED, "verification failed");
        }
        if (body.has("isAuthByCustomer") && body.get("isAuthByCustomer").getAsBoolean()) events.add("uaf/dereg " + account + " verified by customer");
        if (deregStrategy != 2 && deregStrategy != 3 && verifiedDereg.remove(transactionId) == null) {
            return status("uaf/dereg", account, UNAUTHORIZED, "not verified");
        }
        JsonArray authenticators = new JsonArray();
        String appId = null;
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.userAccount.equals(account) && r.aaid.equals(aaid)) {
                JsonObject authenticator = new JsonObject();
                authenticator.addProperty("aaid", r.aaid);
                authenticator.addProperty("keyID", r.keyId);
                authenticators.add(authenticator);
                appId = r.appId;
                it.remove();
            }
        }
        if (appId == null) {
            events.add("uaf/dereg refused: not registered " + account);
            return new Object[]{404, error(NOT_FOUND, "not registered")};
        }
        JsonObject request = new JsonObject();
        request.add("header", header("Dereg", appId, randomB64(12)));
        request.add("authenticators", authenticators);
        info(transactionId, account).addProperty("deregistered", aaid);
        return uafRequests("uaf/dereg", account, request);
    }

    private Object[] signedDocHash(String account, String transactionId, JsonObject body) {
        JsonObject authenticator = body.getAsJsonObject("authenticatorInfo");
        String keyId = authenticator.get("keyId").getAsString();
        for (Registration r : registrationsOf(account)) {
            if (r.keyId.equals(keyId) && r.aaid.equals(authenticator.get("aaid").getAsString())) {
                byte[] hash = Base64.getDecoder().decode(body.get("b64Hash").getAsString());
                byte[] signature = Base64.getDecoder().decode(body.get("signature").getAsString());
                if (!verify(r.publicKey, "NONEwithECDSA", hash, signature)) {
                    return status("uaf/ecdsaSign", account, REQUEST_INVALID, "signature not valid");
                }
                JsonObject info = info(transactionId, account);
                info.addProperty("documentId", body.get("documentId").getAsString());
                info.addProperty("signature", body.get("signature").getAsString());
                return status("uaf/ecdsaSign", account, OK, body.get("documentId").getAsString());
            }
        }
        return status("uaf/ecdsaSign", account, UNKNOWN_KEY_ID, "unknown key");
    }

    private JsonObject uafRequest(String op, String appId, String token, String aaid, String purpose, String text) {
        String challenge = randomB64(32);
        Pending pending = new Pending();
        pending.token = token;
        pending.op = op;
        pending.purpose = purpose;
        pending.aaid = aaid;
        pending.transactionText = text;
        challenges.put(challenge, pending);
        JsonObject request = new JsonObject();
        request.add("header", header(op, appId, randomB64(12)));
        request.addProperty("challenge", challenge);
        return request;
    }

    private JsonObject header(String op, String appId, String serverData) {
        JsonObject upv = new JsonObject();
        upv.addProperty("major", 1);
        upv.addProperty("minor", 1);
        JsonObject header = new JsonObject();
        header.add("upv", upv);
        header.addProperty("op", op);
        header.addProperty("appID", appId);
        header.addProperty("serverData", serverData);
        return header;
    }

    private JsonObject policy(String[] aaids, List<String> keyIds) {
        JsonArray accepted = new JsonArray();
        for (String aaid : aaids) {
            JsonObject criteria = new JsonObject();
            JsonArray aaidList = new JsonArray();
            aaidList.add(aaid);
            criteria.add("aaid", aaidList);
            if (keyIds != null) criteria.add("keyIDs", gson.toJsonTree(keyIds));
            JsonArray set = new JsonArray();
            set.add(criteria);
            accepted.add(set);
        }
        JsonObject policy = new JsonObject();
        policy.add("accepted", accepted);
        return policy;
    }

    private Pending takeChallenge(JsonObject response, String token, String op) {
        Pending pending = challenges.remove(finalChallenge(response).get("challenge").getAsString());
        return pending != null && pending.token.equals(token) && pending.op.equals(op) ? pending : null;
    }

    private static JsonObject firstResponse(JsonObject body) {
        return JsonParser.parseString(body.get("uafResponse").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
    }

    private static JsonObject finalChallenge(JsonObject response) {
        return json(new String(b64(response.get("fcParams").getAsString()), StandardCharsets.UTF_8));
    }

    private static boolean hashMatches(byte[] finalChallengeHash, String fcParams) {
        return Arrays.equals(finalChallengeHash, sha256(fcParams.getBytes(StandardCharsets.US_ASCII)));
    }

    private Object[] uafRequests(String path, String account, JsonObject request) {
        JsonArray requests = new JsonArray();
        requests.add(request);
        events.add(path + " " + OK + " " + account);
        JsonObject uafMessage = new JsonObject();
        uafMessage.addProperty("uafRequest", requests.toString());
        uafMessage.addProperty("statusCode", OK);
        JsonObject answer = new JsonObject();
        answer.add("uafMessage", uafMessage);
        return new Object[]{200, answer};
    }

    private Object[] status(String path, String account, int statusCode, String note) {
        events.add(path + " " + statusCode + " " + account + (note == null ? "" : " " + note));
        JsonObject uafMessage = new JsonObject();
        uafMessage.addProperty("statusCode", statusCode);
        JsonObject answer = new JsonObject();
        answer.add("uafMessage", uafMessage);
        return new Object[]{200, answer};
    }

    private static Object[] ok(JsonElement body) {
        return new Object[]{200, body};
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errorCode", code);
        error.addProperty("errorMessage", message);
        return error;
    }

    private JsonObject info(String transactionId, String account) {
        JsonObject info = infos.get(transactionId);
        if (info == null) {
            info = new JsonObject();
            info.addProperty("transactionId", transactionId);
            info.addProperty("userAccount", account);
            infos.put(transactionId, info);
        }
        return info;
    }

    private static String aaidOf(JsonObject body) {
        return body.getAsJsonObject("authenticatorInfo").get("aaid").getAsString();
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private String randomB64(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return b64(value);
    }

    private static String b64(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static byte[] b64(String value) {
        return Base64.getUrlDecoder().decode(value.replace("=", ""));
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Public keys come as X.509 SubjectPublicKeyInfo or as a raw uncompressed P-256 point. */
    private static boolean verify(byte[] publicKey, String algorithm, byte[] signed, byte[] signature) {
        if (publicKey == null || signed == null || signature == null) return false;
        try {
            PublicKey key;
            KeyFactory factory = KeyFactory.getInstance("EC");
            if (publicKey.length == 65 && publicKey[0] == 4) {
                AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
                parameters.init(new ECGenParameterSpec("secp256r1"));
                ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(publicKey, 1, 33)),
                        new BigInteger(1, Arrays.copyOfRange(publicKey, 33, 65)));
                key = factory.generatePublic(new ECPublicKeySpec(point, parameters.getParameterSpec(ECParameterSpec.class)));
            } else {
                key = factory.generatePublic(new X509EncodedKeySpec(publicKey));
            }
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(key);
            verifier.update(signed);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    /** UAF TLV: little-endian 16-bit tag and length; tags with bit 0x1000 hold further TLVs. */
    private static final class Tlv {
        final Map<Integer, byte[]> values = new HashMap<>();
        final Map<Integer, byte[]> raws = new HashMap<>();

        Tlv(byte[] data) {
            parse(data, 0, data.length);
        }

        private void parse(byte[] data, int offset, int end) {
            while (offset + 4 <= end) {
                int tag = (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
                int length = (data[offset + 2] & 0xFF) | (data[offset + 3] & 0xFF) << 8;
                int start = offset + 4;
                values.putIfAbsent(tag, Arrays.copyOfRange(data, start, start + length));
                raws.putIfAbsent(tag, Arrays.copyOfRange(data, offset, start + length));
                if ((tag & 0x1000) != 0) parse(data, start, start + length);
                offset = start + length;
            }
        }

        byte[] value(int tag) {
            return values.get(tag);
        }

        byte[] raw(int tag) {
            return raws.get(tag);
        }
    }
}
