package image.recognition.sdk;

import android.app.Activity;

import com.miterio.cgimagerecognitioncore.control.CGImageDebug;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;

import recognition.view.util.ViewUtils;

/**
 * The secondary-certificate detector's name for ViewUtils.saveDebugImage.
 */
public class CaptureNotifier {
    public static void notifySuccess(Activity activity, SDKConfig config, CGImageDebug image) {
        ViewUtils.saveDebugImage(activity, config, image);
    }
}
