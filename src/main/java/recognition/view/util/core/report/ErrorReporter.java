/*
 * Static error exit of a detect session. The order matters: the core is released and the images
 * cleared before the callback runs, so the callback sees a session already torn down; with no
 * callback registered, the error is only logged.
 */
package recognition.view.util.core.report;

import com.miterio.loggercore.CGLogger;

import detect.sdk.internal.launcher.DetectLauncher;

/**
 * Ends the session with an error: the core is released, the pages taken so far are dropped and
 * the session's callback hears the code.
 */
public class ErrorReporter {
    public static void error(int errorCode, String errorMsg) {
        CGLogger.e("Detect error[" + errorCode + "]: " + errorMsg);
        DetectLauncher.releaseCore();
        DetectLauncher.images.clear();
        if (DetectLauncher.callBack != null) {
            DetectLauncher.callBack.error(errorCode, errorMsg);
        }
    }
}
