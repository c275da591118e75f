/*
 * Base for frame handlers. The constructor stores the page's activity, view callback and SDK
 * config, and builds the session from an orientation source that reads the config on each call.
 * Subclasses supply prepare, onPreviewFrame and takePicture. release only stops the session from
 * taking frames.
 */
package sdk.recognition.internal.scan.camera.processor;

import android.app.Activity;

import com.miterio.cgimagerecognitionsdk.model.SDKConfig;

import detect.sdk.internal.rotation.orientation.OrientationState;
import sdk.recognition.internal.scan.camera.CameraView;
import sdk.recognition.internal.scan.camera.ScanSession;
import sdk.recognition.internal.scan.camera.ui.ScanCallback;

/**
 * A camera page's frame handler: the camera feeds it preview frames, the shutter calls
 * takePicture, and its session holds the detect box and the capture. The camera page sets
 * cameraView, the session's detect box and rotation.
 */
public abstract class BaseProcessor {
    public Activity activity;
    public ScanCallback viewCallback;
    public SDKConfig config;
    public CameraView cameraView;
    public OrientationState orientationSensor;
    public float rotation = 0f;
    public ScanSession session;

    public BaseProcessor(Activity activity, ScanCallback viewCallback, SDKConfig config) {
        this.activity = activity;
        this.viewCallback = viewCallback;
        this.config = config;
        // A method reference, so each getOrientation call re-reads the config instead of keeping
        // the value from construction time.
        this.orientationSensor = config::getOrientation;
        // The session shares this same source, so its orientation follows the config too.
        this.session = new ScanSession(orientationSensor);
    }

    public abstract void prepare(Activity activity);

    public abstract void onPreviewFrame(byte[] data, int width, int height);

    public abstract void takePicture();

    public void release() {
        // Clears only the active flag; any captured image stays in the session.
        session.setActive(false);
    }
}
