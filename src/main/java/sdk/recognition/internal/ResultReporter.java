package sdk.recognition.internal;

import android.app.Activity;

import com.miterio.cgimagerecognitioncore.control.CGImageDebug;

import detect.sdk.internal.launcher.DetectLauncher;
import detect.sdk.internal.rotation.orientation.OrientationState;
import recognition.view.util.ViewUtils;

/**
 * The processors' reports: a search's debug image (saved when the page's config asks) and errors,
 * which end the session.
 */
public class ResultReporter {
    public static void reportDebug(Activity activity, OrientationState orientation, CGImageDebug image) {
        ViewUtils.saveDebugImage(activity, DetectLauncher.detectConfig, image);
    }

    public static void reportError(Activity activity, int errorCode, String errorMsg) {
        ViewUtils.finishWithError(activity, errorCode, errorMsg);
    }
}
