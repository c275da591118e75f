/*
 * Static helpers for the flows. They build small JsonObjects for RP request fields, unwrap the UAF
 * client's answer, and translate client error ids into CGError codes. The client's answer is a
 * JSON object whose uafProtocolMessage holds a JSON array as a string. protocolMessage extracts
 * that string, buildOperation forwards it untouched, and parseMessages parses it into elements.
 */
package welrora;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miterio.cgfidosdk.msg.AuthRequestBody;
import com.miterio.exception.CGError;
import com.miterio.fidouaf.client.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON pieces of the RP requests, and the UAF client's error ids as CGError codes.
 */
public class UafMessages {
    public static final Gson gson = new Gson();

    public static JsonObject authenticatorInfo(String aaid) {
        JsonObject json = new JsonObject();
        json.addProperty("aaid", aaid);
        return json;
    }

    public static JsonElement userInfo(String userAccount) {
        JsonObject json = new JsonObject();
        json.addProperty("userAccount", userAccount);
        return json;
    }

    /**
     * Only the account from body is used; it is added under "userInfo", replacing any member of
     * that name.
     */
    public static void addRequestInfo(AuthRequestBody body, JsonObject request) {
        request.add("userInfo", userInfo(body.userAccount));
    }

    /**
     * The client's answer for the RP: {"userAccount":..,"uafResponse":"[...]"}, uafResponse being
     * the uafProtocolMessage of the client's {"uafProtocolMessage":"[...]"}.
     */
    public static JsonObject buildOperation(String userAccount, String uafMessage) {
        JsonObject json = new JsonObject();
        json.addProperty("userAccount", userAccount);
        // The array stays a string here, so the RP receives uafResponse as a JSON string, not a
        // nested array.
        json.addProperty("uafResponse", protocolMessage(uafMessage));
        return json;
    }

    /** The response messages inside the client's uafMessage. */
    public static List<JsonElement> parseMessages(String uafMessage) {
        List<JsonElement> messages = new ArrayList<>();
        // The protocol message is parsed a second time here. getAsJsonArray throws
        // IllegalStateException if it is not an array.
        for (JsonElement element : JsonParser.parseString(protocolMessage(uafMessage)).getAsJsonArray()) {
            messages.add(element);
        }
        return messages;
    }

    private static String protocolMessage(String uafMessage) {
        // Throws if uafMessage is not a JSON object. get returns null when uafProtocolMessage is
        // absent, so getAsString then throws NullPointerException.
        return JsonParser.parseString(uafMessage).getAsJsonObject().get("uafProtocolMessage").getAsString();
    }

    public static int mapErrorCode(int uafErrorCode) {
        // Any constant without its own case maps to CG_ERROR_GENERAL. Ids beyond short range wrap
        // when narrowed; (short) 65536 is 0 and is looked up as 0.
        switch (ErrorCode.get((short) uafErrorCode)) {
            case NO_ERROR: return CGError.CG_SUCCESS;
            case WAIT_USER_ACTION: return CGError.CG_ERROR_WAIT_USER_ACTION;
            case INSECURE_TRANSPORT: return CGError.CG_ERROR_ISECURE_TRANSPORT_CONTENT;
            case USER_CANCELLED: return CGError.CG_ERROR_USER_CANCEL;
            case UNSUPPORTED_VERSION: return CGError.CG_ERROR_UNSUPPORTED_VERSION;
            case NO_SUITABLE_AUTHENTICATOR: return CGError.CG_ERROR_NO_SUITABLE_AUTHENTICATOR;
            case PROTOCOL_ERROR: return CGError.CG_ERROR_VIOLATION_PROTOCOL;
            case UNTRUSTED_FACET_ID: return CGError.CG_ERROR_CLIENT_NOT_TRUSTED;
            case KEY_DISAPPEARED_PERMANENTLY: return CGError.CG_ERROR_AUTHENTICATION_KEY_NOT_FOUND;
            case AUTHENTICATOR_ACCESS_DENIED: return CGError.CG_ERROR_ACCESS_DENIED;
            case INVALID_TRANSACTION_CONTENT: return CGError.CG_ERROR_INVALID_TRANSACTION_CONTENT;
            case USER_NOT_RESPONSIVE: return CGError.CG_ERROR_USER_TIME_OUT;
            case INSUFFICIENT_AUTHENTICATOR_RESOURCES: return CGError.CG_ERROR_INSUFFCIENT_RESOURCES;
            case USER_LOCKOUT: return CGError.CG_ERROR_AUTH_LOCKOUT;
            case USER_NOT_ENROLLED: return CGError.CG_ERROR_DEVICE_SECURITY_DISABLED;
            case SDK_NOT_INITIALIZED: return CGError.CG_ERROR_SDK_NOT_INIT;
            case GET_FACET_ID_FAIL: return CGError.CG_ERROR_GET_FACET_ID_FAIL;
            case GET_FACET_ID_FROM_RP_FAIL: return CGError.CG_ERROR_GET_FACET_ID_FROM_RP_FAIL;
            case INVALID_PARAMETER: return CGError.CG_ERROR_INVALID_PARAM;
            case CRYPTO_ERROR: return CGError.CG_ERROR_CRYPTO_ERROR;
            case STORE_DATA_ACCESS_FAIL: return CGError.CG_ERROR_READ_DATA_STORE_FAIL;
            case USER_ENROLLED_ALREADY: return CGError.CG_ERROR_USER_ENROLLED_ALREADY;
            case AUTHENTICATE_LEVEL_CHANGED: return CGError.CG_ERROR_AUTHENTICATE_LEVEL_CHANGED;
            case SIGNED_CONTENT_TOO_LONG: return CGError.CG_ERROR_SIGNED_CONTENT_TOO_LONG;
            default: return CGError.CG_ERROR_GENERAL;
        }
    }
}
