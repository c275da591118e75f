package rputil;

import com.google.gson.JsonElement;

public final class DeviceInfo extends welrora.DeviceInfo {
    public static JsonElement build() {
        return get();
    }
}
