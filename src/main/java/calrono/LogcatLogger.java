/*
 * Writes each message that passed the filters straight to logcat with its tag and priority.
 */
package calrono;

import android.util.Log;

public final class LogcatLogger extends BaseLogger {

    @Override
    public final void log(String tag, int level, String data) {
        Log.println(level, tag, data);
    }
}
