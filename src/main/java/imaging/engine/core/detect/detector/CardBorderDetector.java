/*
 * Checks that a camera frame may be processed, then finds a card's four corners inside a region of
 * the frame through a native line search. It compares each corner with the matching corner of the
 * mapped detect box, and straightens the frame when all four lie close enough. In mode 1 it also
 * runs a native MRZ reader on the straightened frame. The outcome is written into one reused
 * CGImageDebug as corner points and a numeric result code. A shared ready flag turns away calls
 * that overlap a detection in progress.
 */
package imaging.engine.core.detect.detector;

import android.graphics.Bitmap;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.control.CGImageDebug;
import com.miterio.cgimagerecognitioncore.control.license.LicenseManager;
import com.miterio.cgimagerecognitioncore.exception.CGException;
import com.miterio.cgimagerecognitioncore.model.CGCoreConfig;
import com.miterio.cgimagerecognitioncore.model.DetectBox;
import com.miterio.cgimagerecognitioncore.model.cgrect.CGRect;
import com.miterio.cgimagerecognitioncore.model.cgrect.LeftDownPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.LeftUpPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.RightDownPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.RightUpPoint;
import com.miterio.externals.CGICoreMobile;
import com.miterio.loggercore.CGLogger;

import java.util.Arrays;

import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

public class CardBorderDetector extends BaseDetector {

    public static final String TAG = "core_d";

    /**
     * Cleared while detect runs and set again in its finally block and in findBorder's error path.
     * A call that finds it cleared returns the current debugImage with result code 0 and does not
     * read the frame.
     */
    public boolean ready = true;

    public CardBorderDetector(LicenseManager licenseManager) {
        super(licenseManager);
    }


    /**
     * Euclidean distance between two points, for example (0,0) and (3,4) give 5.
     */
    public final double distance(double x1, double y1, double x2, double y2) {
        double dx = Math.abs(x1 - x2);
        double dy = Math.abs(y1 - y2);
        return Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * 證件邊界偵測
     *
     * @param detectBox  目標物偵測範圍
     * @param mat        影像
     * @param coreConfig 引擎執行設定
     * @return 偵測後 CGImage 物件
     * @throws CGException exceptions
     */
    public CGImage detect(DetectBox detectBox, Mat mat,
                          CGCoreConfig coreConfig) throws CGException {
        // The license is checked before the busy flag is taken, so a refused call throws 25132
        // without changing ready.
        if (!isLicensePermitted(coreConfig.getDetectCore(), coreConfig.getDetectType())) {
            throw new CGException(25132,
                    "This license is not permit for detect core[" + coreConfig.getDetectCore() + "] detect type["
                            + coreConfig.getDetectType() + "]");
        }
        if (debugImage == null) {
            debugImage = new CGImageDebug();
        }

        // Testing and clearing the flag under one lock lets a single caller in. The early return
        // sits outside the try, so a turned-away call leaves the running call's flag alone.
        synchronized (this) {
            if (ready == false) {
                debugImage.setResultCode(0);
                return debugImage;
            } else {
                ready = false;
            }
        }
        try {
            // The two ratios are compared exactly as doubles. A 1280x720 frame against a 640x360
            // view gives 1.777... on both sides and passes, while a 640x480 view throws 25001.
            if ((double) mat.width() / (double) mat.height() != detectBox.getViewWidth() / detectBox.getViewHeight()) {
                throw new CGException(25001,
                        "Detect box and camera frame scale not the same" +
                                " [frame:" + mat.width() + "," + mat.height() + "]" +
                                "[DetectBox:" + detectBox.getDetectBoxWidth() + "," + detectBox.getDetectBoxHeight() + "]");
            }

            /* 將DetectBox對應點轉換為實際邊界值*/
            this.mapDetectBox(detectBox, mat.width(), mat.height());

            CGLogger.d(TAG, "[doDetectBorder]: " + mat);

            // 將Detect設定存入CGImage物件
            debugImage.setDetectCore(coreConfig.getDetectCore());
            CGLogger.d(TAG, "set detect type: " + coreConfig.getDetectType());
            debugImage.setDetectType(coreConfig.getDetectType());
            debugImage.setMode(coreConfig.getMode());

            // 將Mat影像轉成Bitmap物件存入CGImage物件
            if (detectBitmap == null) {
                // Created only once, on the first frame, and overwritten on every later call.
                detectBitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
            }
            Utils.matToBitmap(mat, detectBitmap);
            debugImage.setDetectBitmap(detectBitmap);

            // 尋找邊界點
            int[] detect = findBorder(mat, coreConfig);

            CGLogger.d(TAG, "detect result: " + Arrays.toString(detect));
            CGLogger.d(TAG, "detect result: " + leftUpPoint + "\n" + rightUpPoint + "\n" + rightDownPoint + "\n" + leftDownPoint);
            int threshold = coreConfig.getAutoDetectThreshold();

            // true when no border was found or it moved beyond the threshold
            boolean misaligned;

            if (detect != null) {
                // Each corner must be strictly closer than the threshold to its box corner. With a
                // threshold of 30, a detected left-up corner at (103,104) against a box corner at
                // (100,100) is 5 away and passes.
                misaligned = !(distance(detect[0], detect[1], leftUpPoint.x, leftUpPoint.y) < threshold &&
                        distance(detect[2], detect[3], rightUpPoint.x, rightUpPoint.y) < threshold &&
                        distance(detect[4], detect[5], rightDownPoint.x, rightDownPoint.y) < threshold &&
                        distance(detect[6], detect[7], leftDownPoint.x, leftDownPoint.y) < threshold);

            } else {
                misaligned = true;
            }


            // detect is non-null here, because misaligned is always true when detect is null.
            if (!misaligned) {
                // The native call receives the frame by address together with the detected corners
                // and the detect type, and the crop bitmap is then read from the same mat.
                CGICoreMobile.CardFrame_KeystoneCorrection(mat.getNativeObjAddr(),
                        detect[0], detect[1], detect[2], detect[3],
                        detect[4], detect[5], detect[6], detect[7],
                        coreConfig.getDetectType());

                // The crop bitmap is reused unless it is missing, recycled or of another size, and is
                // sized from mat after the native call.
                if (cropBitmap == null || cropBitmap.isRecycled() || cropBitmap.getWidth() != mat.width() || cropBitmap.getHeight() != mat.height()) {
                    cropBitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
                }
                Utils.matToBitmap(mat, cropBitmap);
                debugImage.setCropBitmap(cropBitmap);

                if (debugImage.getMode() == 1) {
                    // The MRZ reader runs on the straightened frame, and the caller's mat is
                    // released right after, in this branch only.
                    String jsonString = CGICoreMobile.MRZRecognizer_ResidentCertificateMRZRecognize(mat.getNativeObjAddr());
                    mat.release();

                    try {
                        JSONObject jsonobject = new JSONObject(jsonString);

                        String code = jsonobject.getString("Code");
                        boolean checkdigit = jsonobject.getBoolean("CheckDigit");

                        // Both keys must be present: a missing key throws JSONException, which the
                        // catch below turns into result code 5.
                        if ("0".equals(code) && checkdigit) {
                            CGRect rect = new CGRect();
                            rect.x = detect[0];
                            rect.y = detect[1];
                            // Width runs from left-up x to right-up x, and height from right-up y
                            // to right-down y. Corners (100,50), (500,60), (510,300) give a width
                            // of 400 and a height of 240.
                            rect.width = (double) detect[2] - detect[0];
                            rect.height = ((double) detect[5] - detect[3]);

                            rect.setLeftUpPoint(new LeftUpPoint(detect[0], detect[1]));
                            rect.setRightUpPoint(new RightUpPoint(detect[2], detect[3]));
                            rect.setRightDownPoint(new RightDownPoint(detect[4], detect[5]));
                            rect.setLeftDownPoint(new LeftDownPoint(detect[6], detect[7]));
                            debugImage.setDetectPoints(rect);

                            // The raw MRZ JSON is stored only for detect core 2.
                            if (coreConfig.getDetectCore() == 2) {
                                debugImage.setResult(jsonString);
                            }

                            debugImage.setResultCode(1);
                        } else {
                            debugImage.setDetectPoints(null);
                            debugImage.setResultCode(5);
                        }
                    } catch (Exception e) {
                        CGLogger.e(TAG, "can't parse mrz result: " + e.getMessage());
                        debugImage.setDetectPoints(null);
                        debugImage.setResultCode(5);
                    }

                } else {
                    CGRect rect = new CGRect();
                    rect.x = detect[0];
                    rect.y = detect[1];
                    rect.width = (double) detect[2] - detect[0];
                    rect.height = ((double) detect[5] - detect[3]);

                    rect.setLeftUpPoint(new LeftUpPoint(detect[0], detect[1]));
                    rect.setRightUpPoint(new RightUpPoint(detect[2], detect[3]));
                    rect.setRightDownPoint(new RightDownPoint(detect[4], detect[5]));
                    rect.setLeftDownPoint(new LeftDownPoint(detect[6], detect[7]));
                    debugImage.setDetectPoints(rect);
                    debugImage.setResultCode(1);
                }
            } else {
                // Code 3 keeps the corners that were found but missed the threshold. Code 2 means
                // findBorder returned null.
                if (detect != null) {

                    CGRect rect = new CGRect();
                    rect.x = detect[0];
                    rect.y = detect[1];
                    rect.width = (double) detect[2] - detect[0];
                    rect.height = ((double) detect[5] - detect[3]);

                    rect.setLeftUpPoint(new LeftUpPoint(detect[0], detect[1]));
                    rect.setRightUpPoint(new RightUpPoint(detect[2], detect[3]));
                    rect.setRightDownPoint(new RightDownPoint(detect[4], detect[5]));
                    rect.setLeftDownPoint(new LeftDownPoint(detect[6], detect[7]));
                    debugImage.setDetectPoints(rect);

                    debugImage.setResultCode(3);
                } else {
                    debugImage.setDetectPoints(null);

                    debugImage.setResultCode(2);
                }

            }

            return debugImage;
        } finally {
            // Runs on every exit from the try, exceptions included, so a failed frame does not
            // block later calls.
            ready = true;
        }
    }

    /**
     * Bounds are inclusive, so x may equal w and y may equal h. The array is read in x,y pairs, so
     * it needs an even length.
     */
    public final boolean isInFrame(int[] detect, int w, int h) {
        // all points must be in frame
        for (int i = 0; i < detect.length; i += 2) {
            if (detect[i] < 0 || detect[i] > w) {
                return false;
            }
            if (detect[i + 1] < 0 || detect[i + 1] > h) {
                return false;
            }
        }
        // corners must keep their relative order
        boolean topInOrder = detect[2] > detect[0];
        // Equal coordinates count as out of order, so a corner pair that shares an x or y value is
        // rejected.
        boolean bottomInOrder = detect[4] > detect[6];
        boolean leftInOrder = detect[7] > detect[1];
        boolean rightInOrder = detect[5] > detect[3];
        return topInOrder && bottomInOrder && leftInOrder && rightInOrder;
    }

    /**
     * Searches only the region from getRoi and returns corners shifted back into whole-frame
     * coordinates, or null when the search gives nothing usable.
     */
    public final int[] findBorder(Mat mat, CGCoreConfig coreConfig) {
        Rect roi = null;
        Mat submat = null;
        try {
            int frameW = (int) frameDetectBox.getDetectBoxWidth();
            int frameH = (int) frameDetectBox.getDetectBoxHeight();
            roi = getRoi(mat);
            submat = mat.submat(roi);

            long submatAddr = submat.getNativeObjAddr();
            CGLogger.d(TAG, "do SearchLine: " + submatAddr);
            // The native search works on the sub-image, so its coordinates are relative to the
            // region's top-left corner.
            int[] detect = CGICoreMobile.CardFrame_SearchLine(submatAddr, coreConfig.getDetectType());

            int[] restoreDetect = this.toFrameCoords(detect, frameW, frameH, roi);
            submat.release();
            return restoreDetect;
        } catch (Exception ex) {
            CGLogger.e(TAG, "points: " + leftUpPoint);
            CGLogger.e(TAG, "points: " + rightUpPoint);
            CGLogger.e(TAG, "points: " + leftDownPoint);
            CGLogger.e(TAG, "points: " + rightDownPoint);
            CGLogger.e(TAG, "mat: " + mat.width() + "," + mat.height());
            CGLogger.e(TAG, "roi: " + roi);
            if (submat != null) submat.release();
            // The busy flag is restored here as well, and the failure is rethrown as an unchecked
            // CvException that carries only the original message.
            ready = true;
            throw new CvException(ex.getLocalizedMessage());
        }
    }

    // 將子影像座標轉回原影像座標
    public final int[] toFrameCoords(int[] detect, int frameW, int frameH, Rect roi) {
        // Null is returned for a missing result, one without exactly eight values, one with no
        // positive value, or one that falls outside the box size.
        if (detect == null || detect.length != 8) {
            return null;
        }
        boolean allResultIsZero = true;
        // The flag stays true unless some element is above zero, so an all-negative result is
        // treated the same as an all-zero one.
        for (int l : detect) {
            if (l > 0) {
                allResultIsZero = false;
                break;
            }
        }
        if (allResultIsZero) {
            return null;
        }
        // The bounds check uses region-relative values against the detect box size, before any
        // offset is added.
        if (!isInFrame(detect, frameW, frameH)) {
            return null;
        }

        // Each x gets roi.x added and each y gets roi.y added. With a region at (40,60), a left-up
        // corner at (10,5) becomes (50,65).
        int[] coords = new int[8];
        //left up
        coords[0] = roi.x + detect[0];
        coords[1] = roi.y + detect[1];
        //right up
        coords[2] = roi.x + detect[2];
        coords[3] = roi.y + detect[3];
        //right down
        coords[4] = roi.x + detect[4];
        coords[5] = roi.y + detect[5];
        //left down
        coords[6] = roi.x + detect[6];
        coords[7] = roi.y + detect[7];
        return coords;
    }
}
