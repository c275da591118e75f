/*
 * Result page helper that logs an error with its code and shows it as a long toast.
 */
package recognition.internal.support;

import android.app.Activity;
import android.widget.Toast;

import com.miterio.loggercore.CGLogger;

/**
 * Helpers of the result pages.
 */
public class SdkUtils {
    /**
     * Shows the error on the page, which stays open.
     */
    public static void showError(Activity activity, int errorCode, String errorMsg) {
        CGLogger.e("[" + errorCode + "] " + errorMsg);
        // Toast.makeText needs a thread with a Looper, so call this from the UI thread.
        Toast.makeText(activity, errorMsg + " (" + errorCode + ")", Toast.LENGTH_LONG).show();
    }
}
