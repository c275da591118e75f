/*
 * Runs camera preview frames through the recognition core to find a line inside the session's
 * detect box, and delivers one result either automatically or on a manual capture. onPreviewFrame
 * copies each NV21 frame into nv21Mat and converts it to RGB in previewMat once the previous frame
 * is done. It then calls processFrame under the class-wide LOCK. processFrame adapts the detect
 * box to orientation and rotation, searches, and reports line found or lost to the view callback.
 * When a correction matches, it stores the result and hands it to EngineManager. takePicture
 * reuses the latest copied frame, and the captured flag lets only the first of the two paths
 * deliver.
 */
package sdk.recognition.internal.scan.camera.processor;

import android.app.Activity;
import android.graphics.Matrix;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.control.CGImageDebug;
import com.miterio.cgimagerecognitioncore.exception.CGException;
import com.miterio.cgimagerecognitioncore.model.DetectBox;
import com.miterio.cgimagerecognitioncore.model.cgrect.CGRect;
import com.miterio.cgimagerecognitioncore.model.cgrect.LeftDownPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.LeftUpPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.RightDownPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.RightUpPoint;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;
import com.miterio.loggercore.CGLogger;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import detect.sdk.internal.launcher.DetectLauncher;
import recognition.view.util.ViewUtils;
import sdk.recognition.internal.ResultReporter;
import sdk.recognition.internal.engine.EngineManager;
import sdk.recognition.internal.scan.camera.BoxCorrector;
import sdk.recognition.internal.scan.camera.ui.ScanCallback;

public class FrameProcessor extends BaseProcessor {
    public static final String TAG = "view_b";
    /**
     * Static, so it serializes frame processing and manual capture across every instance of this
     * class and its subclasses, not only within one processor.
     */
    public static final Object LOCK = new Object();
    public BoxCorrector corrector = new BoxCorrector();
    /**
     * Counts consecutive frames whose search did not find the line; a hit resets it to 0.
     */
    public int failCount = 0;
    /**
     * Cleared when a frame is taken for processing and set again at the end of processFrame, so
     * frames arriving meanwhile are copied but not converted or searched.
     */
    public boolean frameReady = true;
    /**
     * Set once by whichever of processFrame or takePicture delivers first; later attempts on
     * either path return early.
     */
    public boolean captured = false;
    /**
     * Raw NV21 copy of the latest preview frame; takePicture treats null as no frame received yet.
     */
    public Mat nv21Mat;
    /**
     * Three-channel RGB conversion at the camera view's preview size, reused for every frame.
     */
    public Mat previewMat;

    public FrameProcessor(Activity activity, ScanCallback action, SDKConfig config) {
        super(activity, action, config);
    }

    @Override
    public void release() {
        super.release();
        // Both matrices hold native memory, so they are freed here; each stays null until the
        // first preview frame creates it.
        if (null != nv21Mat) nv21Mat.release();
        if (null != previewMat) previewMat.release();
    }

    @Override
    public void prepare(Activity activity) {
        EngineManager.init(activity);
    }

    /**
     * Maps the detect box to the device orientation, searches the frame and,
     * once the line is found, corrects it and hands on the result.
     *
     * @param inMat 輸入imageMat
     */
    public void processFrame(Mat inMat) throws CGException, NullPointerException {
        DetectBox dtb;
        int orientation = orientationSensor.getOrientation();
        // Orientation 0 turns the box a quarter turn: view and box sizes swap, X becomes
        // viewHeight - Y - boxHeight and Y becomes the old X. A 1080x1920 view with an 880x500 box
        // at (100, 400) gives a 1920x1080 view and a 500x880 box at (1020, 100).
        if (orientation == 0) {
            dtb = new DetectBox();
            dtb.setViewWidth(session.getDetectBox().getViewHeight());
            dtb.setViewHeight(session.getDetectBox().getViewWidth());
            dtb.setDetectBoxWidth(session.getDetectBox().getDetectBoxHeight());
            dtb.setDetectBoxHeight(session.getDetectBox().getDetectBoxWidth());
            dtb.setDetectBoxX(session.getDetectBox().getViewHeight() - session.getDetectBox().getDetectBoxY() - session.getDetectBox().getDetectBoxHeight());
            dtb.setDetectBoxY(session.getDetectBox().getDetectBoxX());
        } else if (rotation == 180.0f) {
            Matrix matrix = new Matrix();
            matrix.postScale(-1, 1, (float) session.getDetectBox().getViewWidth() / 2, 0);
            int[] point = session.getDetectBox().toPoints();
            float[] dstPoint = new float[point.length];
            for (int i = 0; i < point.length; i++) dstPoint[i] = point[i];
            matrix.mapPoints(dstPoint);
            dtb = new DetectBox();
            dtb.setViewWidth(session.getDetectBox().getViewWidth());
            dtb.setViewHeight(session.getDetectBox().getViewHeight());
            dtb.setDetectBoxWidth(session.getDetectBox().getDetectBoxWidth());
            dtb.setDetectBoxHeight(session.getDetectBox().getDetectBoxHeight());
            dtb.setDetectBoxX(dstPoint[2]);
            dtb.setDetectBoxY(dstPoint[3]);
        } else {
            dtb = session.getDetectBox();
        }
        // The returned image is cast to CGImageDebug for the debug report made on delivery, so the
        // core must return that type here.
        CGImage image = DetectLauncher.getRecognitionCore().search(dtb, inMat);
        CGLogger.d("search line result: " + image.getResultCode());
        CGImageDebug imageDebug = (CGImageDebug) image;
        // Codes 9 and 1 count as a detected line. onLineLost fires only when failCount is above 5
        // before the increment, so on the 7th consecutive miss and on every miss after it, until a
        // hit resets the count.
        if (image.getResultCode() == 9 || image.getResultCode() == 1) {
            activity.runOnUiThread(() -> viewCallback.onLineDetected());
            failCount = 0;
        } else {
            if (failCount > 5) {
                activity.runOnUiThread(() -> viewCallback.onLineLost());
            }
            failCount++;
        }
        // Only code 1 goes on to keystone correction, using the box the corrector derives from the
        // search result and the session.
        if (image.getResultCode() == 1) {
            // keystone correction.
            CGImage corrected = DetectLauncher.getRecognitionCore().keystoneCorrection(corrector.correct(image, session));
            // Called directly on the frame thread, unlike the line callbacks, which are posted to
            // the UI thread.
            viewCallback.onCorrectionResult(corrected.getResultCode());
            if (corrected.getResultCode() == 1) {
                // Stops a second matched correction, or one after a manual capture, from
                // delivering again.
                if (captured) return;
                captured = true;
                session.setCaptureMode(1);
                ResultReporter.reportDebug(activity, orientationSensor, imageDebug);
                // A copy of the corrected image is stored before the session is published to
                // EngineManager, which then delivers it.
                session.setResult(new CGImage(corrected));
                EngineManager.currentSession = session;
                EngineManager.deliverResult(activity);
            }
        }
        // When a frame returns early at the captured check, this line is skipped and frameReady
        // stays false, so onPreviewFrame stops converting frames.
        frameReady = true;
    }

    @Override
    public void onPreviewFrame(byte[] data, int width, int height) {
        if (nv21Mat == null) {
            // NV21 holds a full-size luma plane followed by interleaved chroma at half height, so
            // the single-channel buffer has height + height/2 rows. A 1280x720 frame needs 1080
            // rows of 1280 bytes, and the size is fixed by the first frame.
            nv21Mat = new Mat(height + height / 2, width, CvType.CV_8UC1);
            CGLogger.d(TAG, "create nv21Mat");
        }
        if (cameraView != null) {
            if (previewMat == null) {
                // Sized from the camera view's preview dimensions rather than from the frame's
                // width and height.
                previewMat = new Mat(cameraView.getPreviewHeight(), cameraView.getPreviewWidth(), CvType.CV_8UC3);
                CGLogger.d(TAG, "create cameraPreviewSizeMat: " + width + "," + height);
            }
            if (session.isActive()) {
                // Holds this instance's monitor, which the synchronized takePicture also uses,
                // while the frame is copied and converted. The copy happens even when frameReady
                // is false, so nv21Mat always has the newest frame for takePicture.
                synchronized (this) {
                    nv21Mat.put(0, 0, data);
                    if (!frameReady) return;
                    frameReady = false;
                    Imgproc.cvtColor(nv21Mat, previewMat, Imgproc.COLOR_YUV420sp2RGB, 3);
                    // The current rotation is recorded on the session together with the frame it
                    // applies to.
                    session.setRotation(rotation);
                }
                // Processing runs outside the instance monitor but under LOCK, which takePicture
                // also takes, so a search and a manual capture never overlap.
                synchronized (LOCK) {
                    try {
                        processFrame(previewMat);
                    } catch (CGException ce) {
                        // Core errors end the activity with the core's own code; a
                        // NullPointerException ends it with code 25001 and the exception's
                        // message.
                        ViewUtils.finishWithError(activity, ce.getErrorCode(), ce.getMessage());
                    } catch (NullPointerException e) {
                        ViewUtils.finishWithError(activity, 25001, e.getMessage());
                    }
                }
            }
        }
    }

    // Also holds the monitor on this, so no preview frame is copied or converted into the
    // matrices while they are read here.
    @Override
    public synchronized void takePicture() {
        // Taking LOCK as well waits for any processFrame call that is still running.
        synchronized (LOCK) {

            // Before the first preview frame there is nothing to take.
            if (!session.isActive() || nv21Mat == null) return;
            try {
                // The capture mode is written before the captured check, so it is set to 0 even
                // when an automatic result has already gone out.
                session.setCaptureMode(0);
                CGLogger.i("Manual take picture[complete]:  " + captured);
                if (captured) return;
                captured = true;
                if (previewMat == null) {
                    previewMat = new Mat(cameraView.getPreviewHeight(), cameraView.getPreviewWidth(), CvType.CV_8UC3);
                    CGLogger.d(TAG, "create  cameraPreviewSizeMat: " + previewMat.width() + "," + previewMat.height());
                }
                // The newest copied frame is converted here, since previewMat may still hold an
                // older frame while frameReady blocked conversion.
                Imgproc.cvtColor(nv21Mat, previewMat, Imgproc.COLOR_YUV420sp2RGB, 3);
                // The detect box is adapted exactly as in processFrame.
                DetectBox dtb;
                if (orientationSensor.getOrientation() == 0) {
                    dtb = new DetectBox();
                    dtb.setViewWidth(session.getDetectBox().getViewHeight());
                    dtb.setViewHeight(session.getDetectBox().getViewWidth());
                    dtb.setDetectBoxWidth(session.getDetectBox().getDetectBoxHeight());
                    dtb.setDetectBoxHeight(session.getDetectBox().getDetectBoxWidth());
                    dtb.setDetectBoxX(session.getDetectBox().getViewHeight() - session.getDetectBox().getDetectBoxY() - session.getDetectBox().getDetectBoxHeight());
                    dtb.setDetectBoxY(session.getDetectBox().getDetectBoxX());
                } else if (rotation == 180.0f) {
                    Matrix matrix = new Matrix();
                    matrix.postScale(-1, 1, (float) session.getDetectBox().getViewWidth() / 2, 0);
                    int[] point = session.getDetectBox().toPoints();
                    float[] dstPoint = new float[point.length];
                    for (int i = 0; i < point.length; i++) dstPoint[i] = point[i];
                    matrix.mapPoints(dstPoint);
                    dtb = new DetectBox();
                    dtb.setViewWidth(session.getDetectBox().getViewWidth());
                    dtb.setViewHeight(session.getDetectBox().getViewHeight());
                    dtb.setDetectBoxWidth(session.getDetectBox().getDetectBoxWidth());
                    dtb.setDetectBoxHeight(session.getDetectBox().getDetectBoxHeight());
                    dtb.setDetectBoxX(dstPoint[2]);
                    dtb.setDetectBoxY(dstPoint[3]);
                } else {
                    dtb = session.getDetectBox();
                }
                CGImage image = DetectLauncher.getRecognitionCore().search(dtb, previewMat);
                CGImageDebug imageDebug = (CGImageDebug) image;
                // Debug is reported for every manual capture, whatever the search returned.
                ResultReporter.reportDebug(activity, orientationSensor, imageDebug);

                // For codes 0, 2 and 5 the detect points are set to the detect box itself, scaled
                // per axis from view units to detect-bitmap pixels. With a 2160-pixel-wide bitmap
                // and a 1080 view width, sf is 2 and a box X of 100 becomes 200.
                if (image.getResultCode() == 0 || image.getResultCode() == 2 || image.getResultCode() == 5) {
                    CGRect dp = new CGRect();

                    double sf = image.getDetectBitmap().getWidth() / dtb.getViewWidth();
                    double sfy = image.getDetectBitmap().getHeight() / dtb.getViewHeight();
                    dp.x = (dtb.getDetectBoxX() * sf);
                    dp.y = (dtb.getDetectBoxY() * sfy);
                    dp.width = (dtb.getDetectBoxWidth() * sf);
                    dp.height = (dtb.getDetectBoxHeight() * sfy);
                    dp.setLeftUpPoint(new LeftUpPoint(dtb.getDetectBoxX() * sf, dtb.getDetectBoxY() * sfy));
                    dp.setRightUpPoint(new RightUpPoint((dtb.getDetectBoxX() + dtb.getDetectBoxWidth()) * sf, dtb.getDetectBoxY() * sfy));
                    dp.setRightDownPoint(new RightDownPoint((dtb.getDetectBoxX() + dtb.getDetectBoxWidth()) * sf, (dtb.getDetectBoxY() + dtb.getDetectBoxHeight()) * sfy));
                    dp.setLeftDownPoint(new LeftDownPoint(dtb.getDetectBoxX() * sf, (dtb.getDetectBoxY() + dtb.getDetectBoxHeight()) * sfy));
                    image.setDetectPoints(dp);
                }
                CGLogger.d(TAG, "search line result: " + image.getResultCode());
                // Unlike processFrame, any result code is delivered here, with no keystone
                // correction step.
                session.setResult(new CGImage(image));
                EngineManager.currentSession = session;
                EngineManager.deliverResult(activity);
            } catch (CGException ce) {
                ViewUtils.finishWithError(activity, ce.getErrorCode(), ce.getMessage());
            }
        }
    }
}
