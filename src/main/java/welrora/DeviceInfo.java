/*
 * Builds a fresh JSON object on each call from Build fields: os fixed to "android", plus OS
 * release, manufacturer and model.
 */
package welrora;

import android.os.Build;

import com.google.gson.JsonObject;

/**
 * The deviceInfo the flows send to the RP.
 */
public class DeviceInfo {
    public static JsonObject get() {
        JsonObject json = new JsonObject();
        json.addProperty("os", "android");
        json.addProperty("osVersion", Build.VERSION.RELEASE);
        json.addProperty("manufacturer", Build.MANUFACTURER);
        json.addProperty("model", Build.MODEL);
        return json;
    }
}
