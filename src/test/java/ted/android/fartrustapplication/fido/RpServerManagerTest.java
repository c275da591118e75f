/*
 * Runs RpServerManager's token, policy, info and deregistration-token requests against an
 * RpStandInServer that each test starts and stops. Each request goes through call, which folds the
 * three callback outcomes into one tagged string and blocks until it arrives. body then checks the
 * tag and parses the JSON after it. The token and transaction id from getToken feed the later
 * calls.
 */
package ted.android.fartrustapplication.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miterio.fidouaf.util.ServerManagerCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.rp.RpStandInServer;

/** The app's token calls against the stand-in RP server. */
@RunWith(RobolectricTestRunner.class)
public class RpServerManagerTest {
    private RpStandInServer server;

    @Before
    public void start() throws Exception {
        server = new RpStandInServer();
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Answers as "success:body", "error:body" or "failure:message". */
    private static String call(java.util.function.Consumer<ServerManagerCallBack> request) throws Exception {
        // Whichever callback fires first completes the future; any later complete is ignored, so
        // one request yields one answer.
        CompletableFuture<String> result = new CompletableFuture<>();
        request.accept(new ServerManagerCallBack() {
            @Override
            public void responseSuccess(String response) {
                result.complete("success:" + response);
            }

            @Override
            public void responseError(String response) {
                result.complete("error:" + response);
            }

            @Override
            public void otherFailure(String error) {
                result.complete("failure:" + error);
            }
        });
        // Waits at most 10 seconds; if no callback fires, get throws TimeoutException and the test
        // fails instead of hanging.
        return result.get(10, TimeUnit.SECONDS);
    }

    private static JsonObject body(String answer, String kind) {
        // The answer itself is the assertion message, so a wrong outcome shows what came back; for
        // "error:{...}" with kind "error", substring(6) leaves "{...}".
        assertTrue(answer, answer.startsWith(kind + ":"));
        return JsonParser.parseString(answer.substring(kind.length() + 1)).getAsJsonObject();
    }

    @Test
    public void tokenPolicyAndInfo() throws Exception {
        RpServerManager manager = new RpServerManager(server.url());
        GetTokenBody tokenBody = new GetTokenBody();
        tokenBody.userAccount = "alice";
        JsonObject token = body(call(cb -> manager.getToken(tokenBody, cb)), "success");
        String accessToken = token.get("token").getAsString();
        String transactionId = token.get("transactionId").getAsString();

        JsonObject policy = body(call(cb -> manager.getPolicy(transactionId, accessToken, cb)), "success");
        assertEquals("0076#0001", policy.getAsJsonObject("policy").getAsJsonArray("accepted").get(0).getAsJsonArray()
                .get(0).getAsJsonObject().getAsJsonArray("aaid").get(0).getAsString());
        JsonObject info = body(call(cb -> manager.getInfo(transactionId, accessToken, cb)), "success");
        assertEquals("alice", info.get("userAccount").getAsString());

        GetDeRegTokenBody deRegBody = new GetDeRegTokenBody();
        deRegBody.userAccount = "alice";
        assertNotNull(body(call(cb -> manager.getTokenForDeReg(deRegBody, cb)), "success").get("token"));
        // Besides the reply, the server's recorded events must hold this entry for alice.
        assertTrue(server.events.contains("uaf/token/device alice"));
    }

    @Test
    public void errorBodyAndTransportFailure() throws Exception {
        RpServerManager manager = new RpServerManager(server.url());
        // A token the server did not issue must reach responseError, with errorCode 401 in its
        // body.
        JsonObject error = body(call(cb -> manager.getInfo("t", "not-a-token", cb)), "error");
        assertEquals(401, error.get("errorCode").getAsInt());

        int closedPort;
        // Port 0 lets the system pick a free port; the socket closes at the end of the try, so
        // nothing listens there and the call below must end in otherFailure.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        RpServerManager unreachable = new RpServerManager("http://127.0.0.1:" + closedPort);
        assertTrue(call(cb -> unreachable.getPolicy("t", "x", cb)).startsWith("failure:"));
    }
}
