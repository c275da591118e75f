/*
 * Filters messages by level and an enabled flag, then passes them to the subclass's log method
 * while holding the instance lock. info, error and debug each clear enabled first when debuggable
 * is false, so once detectDebug finds a non-debuggable app every later call is dropped for good.
 * detectDebug always logs its finding at INFO, skipping both checks.
 */
package calrono;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import obvoria.RpLogger;

public abstract class BaseLogger implements RpLogger {

    public String tag;
    /**
     * Android priority floor; the DEBUG default lets debug, info and error through.
     */
    public int minLevel = Log.DEBUG;

    public boolean enabled = true;

    public boolean debuggable = true;

    public BaseLogger() {
        // Defaults to the runtime subclass's simple name, such as LogcatLogger.
        this.tag = getClass().getSimpleName();
    }

    @Override
    public final void disable() {
        this.enabled = false;
    }

    @Override
    public final void info(String data) {
        if (!debuggable) {
            enabled = false;
        }
        boolean showLog = Log.INFO >= minLevel && enabled;
        if (!showLog) return;
        synchronized (this) {
            log(tag, Log.INFO, data);
        }
    }

    @Override
    public final void error(String data) {
        if (!debuggable) {
            enabled = false;
        }
        boolean showLog = Log.ERROR >= minLevel && enabled;
        if (!showLog) return;
        synchronized (this) {
            log(tag, Log.ERROR, data);
        }
    }

    @Override
    public final void debug(String data) {
        if (!debuggable) {
            enabled = false;
        }
        boolean showLog = Log.DEBUG >= minLevel && enabled;
        if (!showLog) return;
        synchronized (this) {
            log(tag, Log.DEBUG, data);
        }
    }

    public final void detectDebug(Context context) {
        this.debuggable = (context.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        String data = "CGLog detect debug type: " + debuggable;
        synchronized (this) {
            log(tag, Log.INFO, data);
        }
    }
}
