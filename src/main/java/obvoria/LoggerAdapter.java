/*
 * Sends RpLogger calls straight to logcat under the tag field, fido_rp_a by default, with the
 * enabled flag as its only filter.
 */
package obvoria;

import android.util.Log;

import fido_rp_sink.DefaultLogSink;
import fido_rp_sink.LogSink;

@Deprecated
public final class LoggerAdapter implements RpLogger {

    public LogSink target;

    public LoggerAdapter(DefaultLogSink target) {
        this.target = target;
    }

    public String tag = "fido_rp_a";
    public boolean enabled = true;

    /**
     * Every priority passed here is at least DEBUG, so the result depends only on enabled, and
     * disable turns all three methods off.
     */
    public boolean isLevelEnabled(int level) {
        return level >= Log.DEBUG && enabled;
    }

    @Override
    public void disable() {
        this.enabled = false;
    }

    @Override
    public void error(String data) {

        if (isLevelEnabled(Log.ERROR)) {
            synchronized (this) {
                log(tag, Log.ERROR, data);
            }
        }
    }

    @Override
    public void debug(String data) {
        if (isLevelEnabled(Log.DEBUG)) {
            synchronized (this) {
                log(tag, Log.DEBUG, data);
            }
        }
    }

    @Override
    public void info(String data) {
        if (isLevelEnabled(Log.INFO)) {
            synchronized (this) {
                log(tag, Log.INFO, data);
            }
        }
    }

    @Override
    public void log(String tag, int level, String data) {
        // Locks the target sink rather than this adapter, so target must not be null; callers
        // already hold this adapter's lock as well.
        synchronized (this.target) {
            Log.println(level, tag, data);
        }
    }
}
