/*
 * Writes nothing until enable is called. applyDefaults resets both the flag and the threshold, and
 * attach sets the package name used as the line prefix.
 */
package cglog.base;

import android.content.Context;
import android.util.Log;

/**
 * A log destination: writes to logcat, under the attached application's name, while enabled.
 */
public class LogClient {
    private boolean enabled;
    /**
     * Stays 0 until applyDefaults runs, so before then every level passes the threshold check.
     */
    private int minLevel;
    private String name = "";

    public void applyDefaults() {
        enabled = false;
        minLevel = Log.DEBUG;
    }

    public void enable() {
        enabled = true;
    }

    public void attach(Context context) {
        name = context.getPackageName();
    }

    public void write(int level, String tag, String message) {
        if (enabled && level >= minLevel) {
            Log.println(level, tag, "[" + name + "] " + message);
        }
    }
}
