/*
 * Debounces clicks using elapsed real time, which wall-clock changes do not skew.
 */
package recognition.internal.support.widget;

import android.os.SystemClock;
import android.view.View;

/**
 * Blocks a second click that comes within 500 ms of the last one let through.
 */
public class ClickGuard {
    /**
     * Starts at half of Long.MIN_VALUE so that now - lastClick is huge but does not overflow,
     * which lets the first click through; Long.MIN_VALUE itself would overflow to a negative value
     * and block it.
     */
    public long lastClick = Long.MIN_VALUE / 2;

    public boolean isBlocked(View view) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClick < 500) return true;
        lastClick = now;
        return false;
    }
}
