/*
 * Shared preview path of card detectors: subclasses implement processFrame and takePicture, and
 * onPreviewFrame feeds them. The first frame allocates the buffers and sets the full-frame detect
 * box. Every later frame is copied in under the class-wide captureLock, but it is converted and
 * processed only when the previous frame is finished and nothing has been captured yet. Processing
 * runs outside the lock, so the camera thread can keep copying frames in while a subclass works on
 * the RGB copy.
 */
package image.recognition.sdk.detect.card.detector;

import android.app.Activity;

import com.miterio.cgimagerecognitioncore.exception.CGException;
import com.miterio.cgimagerecognitioncore.model.DetectBox;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import image.recognition.sdk.detect.card.CardResult;
import image.recognition.sdk.detect.card.callback.DetectCallback;
import recognition.view.util.ViewUtils;
import sdk.recognition.internal.scan.camera.CameraView;

/**
 * The frame handler of a page that finds the card itself (type 101). Each preview frame is kept
 * in frame (NV21); when the last one is done it is converted to cameraPreviewSizeMat (RGB) and
 * processed. The card's detect box starts as the whole frame. An error ends the session.
 */
public abstract class BaseCardDetector {
    /**
     * Static, so all detector instances serialize their frame copies on one lock.
     */
    public static final Object captureLock = new Object();

    public Activity activity;
    public DetectCallback resultHandler;
    public SDKConfig sdkConfig;
    public CameraView cameraController;
    public CardResult result = new CardResult();
    public Mat frame;
    public Mat cameraPreviewSizeMat;
    /**
     * Gate for processing: it is set to false when a frame is taken, and only frames arriving
     * while it is true are processed, so it must be set back to true once a frame is finished.
     */
    public boolean frameDone = true;
    public boolean captured = false;

    public BaseCardDetector(Activity activity, DetectCallback resultHandler, SDKConfig sdkConfig) {
        this.activity = activity;
        this.resultHandler = resultHandler;
        this.sdkConfig = sdkConfig;
    }

    public abstract void processFrame(Mat previewMat) throws CGException;

    public abstract void takePicture();

    public void onPreviewFrame(byte[] data, int width, int height) {
        if (frame == null) {
            // NV21 stores a full-height luma plane plus a half-height interleaved chroma plane, so
            // a 640x480 preview needs 720 rows of 640 bytes.
            frame = new Mat(height + height / 2, width, CvType.CV_8UC1);
            cameraPreviewSizeMat = new Mat(height, width, CvType.CV_8UC3);
            DetectBox box = new DetectBox();
            box.setViewWidth(width);
            box.setViewHeight(height);
            box.setDetectBoxWidth(width);
            box.setDetectBoxHeight(height);
            result.setDetectBoxInfo(box);
        }
        synchronized (captureLock) {
            // The newest frame is always copied in, even when it will not be processed.
            frame.put(0, 0, data);
            // The return happens inside the synchronized block, so the lock is released either
            // way.
            if (!frameDone || captured) return;
            frameDone = false;
            Imgproc.cvtColor(frame, cameraPreviewSizeMat, Imgproc.COLOR_YUV2RGB_NV21, 3);
        }
        try {
            processFrame(cameraPreviewSizeMat);
        } catch (CGException e) {
            // A CGException from the subclass ends the page with its code instead of propagating
            // into the camera callback.
            ViewUtils.finishWithError(activity, e.getErrorCode(), e.getMessage());
        }
    }
}
