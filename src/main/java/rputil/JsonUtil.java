package rputil;

import com.google.gson.JsonObject;

import welrora.UafMessages;

public final class JsonUtil extends UafMessages {
    public static JsonObject buildUafMessageJson(String userAccount, String uafMessage) {
        return buildOperation(userAccount, uafMessage);
    }
}
