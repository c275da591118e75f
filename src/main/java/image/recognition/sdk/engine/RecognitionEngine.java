package image.recognition.sdk.engine;

import android.app.Activity;

import com.miterio.cgimagerecognitioncore.sdk.CGImageRecognitionCore;

import detect.sdk.internal.launcher.DetectLauncher;
import image.recognition.sdk.detect.card.CardResult;

/**
 * The secondary-certificate detector's name for the session's core and for handing its capture
 * (pendingResult) on to the result page.
 */
public class RecognitionEngine {
    public static CardResult pendingResult;

    public static CGImageRecognitionCore getCore() {
        return DetectLauncher.getRecognitionCore();
    }

    public static void showResult(Activity activity) {
        DetectLauncher.openResultPage(activity);
    }
}
