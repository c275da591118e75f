package recognition.internal.support.core;

import android.app.Activity;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.sdk.CGImageRecognitionCore;

import detect.sdk.internal.launcher.DetectLauncher;
import sdk.recognition.internal.scan.camera.ScanSession;

/**
 * The result pages' name for the session: state is the camera page's session that delivered the
 * result (EngineManager.deliverResult sets it), the rest hand on to DetectLauncher.
 */
public class SdkCore {
    public static ScanSession state;

    public static void confirmImage(CGImage image, Activity activity) {
        DetectLauncher.onImageCaptured(image, activity);
    }

    public static void cancel(Activity activity) {
        DetectLauncher.cancelDetect(activity);
    }

    /**
     * Step 1 goes back to the camera, step 2 to the preview (DetectLauncher.openPageForStep).
     */
    public static void finishWithResult(Activity activity, int step) {
        DetectLauncher.openPageForStep(activity, step);
    }

    public static CGImageRecognitionCore getEngine() {
        return DetectLauncher.getRecognitionCore();
    }
}
