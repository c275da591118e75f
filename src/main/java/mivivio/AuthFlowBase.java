package mivivio;

import com.google.gson.JsonElement;

import rpflow.UafFlowBase;

public class AuthFlowBase extends UafFlowBase {
    public static JsonElement uafOperationResult() {
        return successResult();
    }

    public static JsonElement uafOperationResult(int errorCode, String message) {
        return operationResult(errorCode, message);
    }
}
