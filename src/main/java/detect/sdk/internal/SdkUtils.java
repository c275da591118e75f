package detect.sdk.internal;

import android.app.Activity;

import recognition.view.util.ViewUtils;

/**
 * The launcher's name for ViewUtils' helpers.
 */
public class SdkUtils {
    public static int getResourceId(Activity activity, String type, String name) {
        return ViewUtils.getResourceId(activity, type, name);
    }

    public static void reportError(int errorCode, String errorMsg) {
        ViewUtils.reportError(errorCode, errorMsg);
    }

    public static void reportError(Activity activity, int errorCode, String errorMsg) {
        ViewUtils.finishWithError(activity, errorCode, errorMsg);
    }
}
