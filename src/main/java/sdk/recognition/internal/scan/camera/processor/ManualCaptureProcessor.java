/*
 * Keeps the inherited automatic preview path but replaces manual capture, so the search uses the
 * session's detect box as it is. When the search gives code 0, 2 or 5, the detect points instead
 * come from the corner box the overlay reports. buildDetectBox turns those corners into a
 * DetectBox in view coordinates and mirrors it at a 180 degree rotation, as the parent does. The
 * same overlay object is also passed to the parent as its scan callback.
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
import sdk.recognition.internal.scan.camera.ui.OverlayCallback;

public class ManualCaptureProcessor extends FrameProcessor {
    public static final String TAG = "view_c";
    /**
     * Source of the corner points that buildDetectBox reads on each capture.
     */
    public OverlayCallback pointSource;

    public ManualCaptureProcessor(Activity activity, OverlayCallback pointSource, SDKConfig config) {
        super(activity, pointSource, config);
        this.pointSource = pointSource;
    }

    /**
     * Searches with the session's detect box and marks the detect points
     * from the overlay's corner box.
     */
    @Override
    public synchronized void takePicture() {
        // Shares LOCK and the captured flag with the inherited automatic path, so only one of the
        // two delivers a result.
        synchronized (LOCK) {
            // Before the first preview frame there is nothing to take.
            if (!session.isActive() || nv21Mat == null) return;
            try {
                session.setCaptureMode(0);
                CGLogger.i("Manual take picture[complete]:  " + captured);
                if (captured) return;
                captured = true;
                if (previewMat == null) {
                    previewMat = new Mat(cameraView.getPreviewHeight(), cameraView.getPreviewWidth(), CvType.CV_8UC3);
                    CGLogger.d(TAG, "create  cameraPreviewSizeMat: " + previewMat.width() + "," + previewMat.height());
                }
                Imgproc.cvtColor(nv21Mat, previewMat, Imgproc.COLOR_YUV420sp2RGB, 3);

                // Unlike the parent, no orientation adjustment is applied to the box given to the
                // search.
                CGImage image = DetectLauncher.getRecognitionCore().search(session.getDetectBox(), previewMat);
                CGImageDebug imageDebug = (CGImageDebug) image;
                ResultReporter.reportDebug(activity, orientationSensor, imageDebug);
                // Built after the search, so the overlay's corners at that moment are the ones
                // used for the detect points.
                DetectBox dtb = buildDetectBox();

                // For codes 0, 2 and 5 the overlay box replaces the detect points, scaled per axis
                // by detect-bitmap size over view size; other codes keep the points the search
                // returned.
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
                // Any result code is delivered, with no correction step.
                session.setResult(new CGImage(image));
                EngineManager.currentSession = session;
                EngineManager.deliverResult(activity);
            } catch (CGException ce) {
                ViewUtils.finishWithError(activity, ce.getErrorCode(), ce.getMessage());
            }
        }
    }

    public final DetectBox buildDetectBox() {
        // The array is read as four x, y pairs. Width is right - left, height is bottom - rightUpY
        // and the origin is (left, up), so corners with left 100, up 200, right 900, rightUpY 200
        // and bottom 700 give an 800x500 box at (100, 200).
        int[] corner = pointSource.getCornerPoints();
        int left = corner[0];
        int up = corner[1];
        int right = corner[2];
        int rightUpY = corner[3];
        int rightDownX = corner[4];
        int bottom = corner[5];
        int leftDownX = corner[6];
        int leftDownY = corner[7];
        DetectBox dtb = new DetectBox();
        dtb.setViewWidth(session.getDetectBox().getViewWidth());
        dtb.setViewHeight(session.getDetectBox().getViewHeight());
        dtb.setDetectBoxWidth((float) (right - left));
        dtb.setDetectBoxHeight((float) (bottom - rightUpY));
        dtb.setDetectBoxX((float) left);
        dtb.setDetectBoxY((float) up);
        // At 180 degrees the box is mirrored about half the view width, and the mirrored pair at
        // indices 2 and 3 of toPoints() becomes the new origin; the size is unchanged.
        if (rotation == 180.0f) {
            Matrix matrix = new Matrix();
            matrix.postScale(-1, 1, (float) session.getDetectBox().getViewWidth() / 2, 0);
            int[] point = dtb.toPoints();
            float[] dstPoint = new float[point.length];
            for (int i = 0; i < point.length; i++) dstPoint[i] = point[i];
            matrix.mapPoints(dstPoint);
            dtb.setDetectBoxX(dstPoint[2]);
            dtb.setDetectBoxY(dstPoint[3]);
        }
        return dtb;
    }
}
