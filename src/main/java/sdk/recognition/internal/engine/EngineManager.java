/*
 * Keeps the current capture session in a static field shared across pages. It drives two steps:
 * init starts the launcher's recognition core, and deliverResult publishes the session as the
 * core's state and then opens the result page.
 */
package sdk.recognition.internal.engine;

import android.app.Activity;

import com.miterio.cgimagerecognitioncore.exception.CGException;

import detect.sdk.internal.launcher.DetectLauncher;
import recognition.internal.support.core.SdkCore;
import recognition.view.util.ViewUtils;
import sdk.recognition.internal.scan.camera.ScanSession;

/**
 * The camera page's start of the session's core (DetectLauncher's) and its hand-over of a capture
 * to the result page.
 */
public class EngineManager {
    /**
     * Static, so every caller shares it; deliverResult reads it, so it must hold the finished
     * capture before that call.
     */
    public static ScanSession currentSession;

    public static void init(Activity activity) {
        try {
            DetectLauncher.getRecognitionCore().init(activity);
        } catch (CGException e) {
            // A failed start ends the activity through finishWithError, passing the exception's
            // code and message.
            ViewUtils.finishWithError(activity, e.getErrorCode(), e.getMessage());
        }
    }

    /**
     * The current session becomes the result pages' state, then the result page opens.
     */
    public static void deliverResult(Activity activity) {
        // Assigned before the page opens, so the result page already finds the session in
        // SdkCore.state.
        SdkCore.state = currentSession;
        DetectLauncher.openResultPage(activity);
    }
}
