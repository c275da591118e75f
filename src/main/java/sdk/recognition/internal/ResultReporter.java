/*
 * One static call hands the calling activity and the debug image to the view utilities' saver. The
 * config comes from the launcher's static detectConfig, not from the caller, so the config the
 * launcher holds at that moment governs the save.
 */
package sdk.recognition.internal;

import android.app.Activity;

import com.miterio.cgimagerecognitioncore.control.CGImageDebug;

import detect.sdk.internal.launcher.DetectLauncher;
import detect.sdk.internal.rotation.orientation.OrientationState;
import recognition.view.util.ViewUtils;

/**
 * The processors' report of a search's debug image, saved when the page's config asks.
 */
public class ResultReporter {
    public static void reportDebug(Activity activity, OrientationState orientation, CGImageDebug image) {
        ViewUtils.saveDebugImage(activity, DetectLauncher.detectConfig, image);
    }
}
