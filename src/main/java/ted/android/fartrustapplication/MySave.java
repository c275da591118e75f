/*
 * Wraps the private SharedPreferences file named MySave. String entries go through get and set, so
 * a missing key reads as "". The size entries are stored as ints that read as 0 when absent, and
 * the remember flag as a boolean that reads as false. Every instance opens the same file, so
 * callers may create one wherever they need it.
 */
package ted.android.fartrustapplication;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app's key-value store in SharedPreferences. get gives "" for a missing key.
 */
class MySave {

    private final SharedPreferences preferences;

    MySave(Context context) {
        preferences = context.getSharedPreferences("MySave", Context.MODE_PRIVATE);
    }

    String get(String key) {
        return preferences.getString(key, "");
    }

    void set(String key, String value) {
        // apply() returns at once and writes to disk in the background, yet a get right after on
        // any instance already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    //免驗證通行碼
    String getToken() {
        return get("token");
    }

    void setToken(String token) {
        set("token", token);
    }

    String getAccount() {
        return get("account");
    }

    void setAccount(String account) {
        set("account", account);
    }

    void setPhone(String phone) {
        set("phone", phone);
    }

    void setVendor(String vendor) {
        set("vendor", vendor);
    }

    String getPush() {
        return get("push");
    }

    void setPush(String push) {
        set("push", push);
    }

    /**
     * The device id sent as 裝置序號: made once and kept.
     */
    String getUID() {
        // The first call on a device stores a random UUID, and later calls return that stored
        // value, so it stays the same until the app's data is cleared.
        String uid = get("uid");
        if (uid.isEmpty()) {
            uid = UUID.randomUUID().toString();
            set("uid", uid);
        }
        return uid;
    }

    int getWidth() {
        // Widths and heights that were never saved come back as 0.
        return preferences.getInt("width", 0);
    }

    void setWidth(int width) {
        preferences.edit().putInt("width", width).apply();
    }

    int getB_width() {
        return preferences.getInt("b_width", 0);
    }

    void setB_width(int width) {
        preferences.edit().putInt("b_width", width).apply();
    }

    int getB_height() {
        return preferences.getInt("b_height", 0);
    }

    void setB_height(int height) {
        preferences.edit().putInt("b_height", height).apply();
    }

    boolean getRemember() {
        return preferences.getBoolean("remember", false);
    }

    void setRemember(boolean remember) {
        preferences.edit().putBoolean("remember", remember).apply();
    }
}
