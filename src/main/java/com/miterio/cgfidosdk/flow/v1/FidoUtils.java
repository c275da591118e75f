package com.miterio.cgfidosdk.flow.v1;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import welrora.DeviceInfo;
import welrora.UafMessages;

public final class FidoUtils {
    public static final class DeviceInfoUtil {
        public static JsonObject getDeviceInfo() {
            return DeviceInfo.get().getAsJsonObject();
        }
    }

    public static final class JsonUtil extends UafMessages {
        public static final Gson GSON = gson;
    }
}
