package recognition.internal.support;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.miterio.loggercore.CGLogger;

import recognition.view.util.ViewUtils;

/**
 * The result pages' name for ViewUtils' helpers.
 */
public class SdkUtils {
    public static void initSdk(Activity activity) {
        ViewUtils.setImmersiveMode(activity);
    }

    public static int getResourceId(Context context, String type, String name) {
        return ViewUtils.getResourceId(context, type, name);
    }

    /**
     * Shows the error on the page, which stays open.
     */
    public static void showError(Activity activity, int errorCode, String errorMsg) {
        CGLogger.e("[" + errorCode + "] " + errorMsg);
        Toast.makeText(activity, errorMsg + " (" + errorCode + ")", Toast.LENGTH_LONG).show();
    }
}
