/*
 * Builds the JSON result object the flows send; for example, operationResult(5, "x") yields
 * {"errorCode":5,"message":"x"}. Each call returns a new object, so callers may modify it.
 */
package rpflow;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The uafOperationResult the flows report to the RP: {"errorCode":code,"message":msg}, code 0 on
 * success.
 */
public class UafFlowBase {
    public static JsonElement successResult() {
        return operationResult(0, "success");
    }

    public static JsonElement operationResult(int errorCode, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("errorCode", errorCode);
        json.addProperty("message", message);
        return json;
    }
}
