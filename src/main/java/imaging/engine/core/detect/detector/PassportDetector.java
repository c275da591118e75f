/*
 * Estimates a passport page rectangle from the width of the mapped detect box, crops that area
 * from the frame and passes the crop to a native MRZ reader. When the reader returns JSON with
 * code "0" and a valid check digit, the page rectangle is rebuilt from the MRZ region it reports,
 * shifted back to frame coordinates. On any other outcome the rectangle comes from the box alone,
 * and the result code is 5. In every case the inherited corner fields are overwritten with the
 * rectangle's corners and written to the reused debugImage. Unlike the card detector, it keeps no
 * busy flag.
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
import com.miterio.externals.CGICoreMobile;
import com.miterio.loggercore.CGLogger;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

public class PassportDetector extends BaseDetector {
    public static final String TAG = "core_c";

    public PassportDetector(LicenseManager licenseManager) {
        super(licenseManager);
    }

    /**
     * 護照偵測
     *
     * @param detectBox  目標物偵測範圍
     * @param mat        影像
     * @param coreConfig 引擎執行設定
     * @return 偵測後 CGImage 物件
     * @throws CGException exceptions
     */
    public CGImage detect(DetectBox detectBox, Mat mat,
                                   CGCoreConfig coreConfig) throws CGException {
        if (!isLicensePermitted(coreConfig.getDetectCore(), coreConfig.getDetectType())) {
            throw new CGException(25132,
                    "This license is not permit for detect core[" + coreConfig.getDetectCore() + "] detect type[" + coreConfig.getDetectType() + "]");
        }
        if (debugImage == null) {
            debugImage = new CGImageDebug();
        }
        // This is the same exact-ratio check as for cards, and a mismatch throws 25001.
        if ((double) mat.width() / (double) mat.height() != detectBox.getViewWidth() / detectBox.getViewHeight()) {
            throw new CGException(25001,
                    "Detect box and camera frame scale not the same" +
                            " [frame:" + mat.width() + "," + mat.height() + "]" +
                            "[DetectBox:" + detectBox.getDetectBoxWidth() + "," + detectBox.getDetectBoxHeight() + "]");
        }

        /* 將DetectBox對應點轉換為實際邊界值*/
        this.mapDetectBox(detectBox, mat.width(), mat.height());

        // 將Detect設定存入CGImage物件
        debugImage.setDetectCore(coreConfig.getDetectCore());
        CGLogger.d(TAG, "set detect type: " + coreConfig.getDetectType());
        debugImage.setDetectType(coreConfig.getDetectType());
        debugImage.setMode(coreConfig.getMode());

        // 將Mat影像轉成Bitmap物件存入CGImage物件
        if (detectBitmap == null) {
            detectBitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
        }
        Utils.matToBitmap(mat, detectBitmap);
        debugImage.setDetectBitmap(detectBitmap);

        CGRect rect = new CGRect();

        // 依偵測框推算護照頁範圍
        rect.width = (this.rightUpPoint.x - leftUpPoint.x) * 125.0 / 114.0;
        rect.height = rect.width * 88.0 / 125.0;

        rect.x = leftUpPoint.x - rect.width / 125.0 * 5.5;
        rect.y = leftUpPoint.y - rect.height / 88.0 * 72.1;


        // The casts truncate toward zero. The region is cut to the frame, as OpenCV rejects one
        // that does not lie inside it.
        int left = Math.max(0, (int) rect.x), top = Math.max(0, (int) rect.y);
        Rect roi = new Rect(left, top, Math.min((int) rect.x + (int) rect.width, mat.width()) - left, Math.min((int) rect.y + (int) rect.height, mat.height()) - top);

        System.out.println(rect);

        // The sub-matrix views the frame's pixels inside the region.
        Mat submat = new Mat(mat, roi);

        // A new crop bitmap, sized to the clipped region, is allocated on every call.
        cropBitmap = Bitmap.createBitmap(submat.width(), submat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(submat, cropBitmap);
        debugImage.setCropBitmap(cropBitmap);

        String jsonString = CGICoreMobile.MRZRecognizer_PassportMRZRecognize(submat.getNativeObjAddr());
        submat.release();
        System.out.println(jsonString);

        if (null != jsonString) {
            try {
                JSONObject jsonobject = new JSONObject(jsonString);

                String code = jsonobject.getString("Code");
                boolean checkdigit = jsonobject.getBoolean("CheckDigit");

                if ("0".equals(code) && checkdigit) {
                    // Code 1 is set before the region is parsed. A non-numeric or missing field
                    // then lands in the generic catch, which resets the code to 5.
                    debugImage.setResultCode(1);

                    JSONObject mrzregion = jsonobject.getJSONObject("MRZRegion");


                    // The values are read as strings, and they are relative to the cropped region.
                    Integer w = Integer.parseInt(mrzregion.getString("w"));
                    Integer h = Integer.parseInt(mrzregion.getString("h"));
                    Integer x = Integer.parseInt(mrzregion.getString("x"));
                    Integer y = Integer.parseInt(mrzregion.getString("y"));

                    rect.width = w * 125.0 / 114.0;
                    rect.height = rect.width * 88.0 / 125.0;
                    // The region origin is added to move back to frame coordinates. With roi.x 20,
                    // MRZ x 30 and w 228, rect.x becomes 20 + 30 - 11 = 39.
                    rect.x = roi.x + x - rect.width / 125.0 * 5.5;
                    rect.y = roi.y + y - rect.height / 88.0 * 72.1;
                } else {
                    // The rectangle keeps the estimate derived from the box corners.
                    debugImage.setResultCode(5);
                }

            } catch (JSONException e) {
                CGLogger.e("mrz result json parse fail: " + jsonString);

                // This fallback starts from frameDetectBox instead of the corner fields, with a
                // vertical offset factor of 70.1 rather than 72.1.
                rect.width = frameDetectBox.getDetectBoxWidth() * 125.0 / 114.0;
                rect.height = rect.width * 88.0 / 125.0;
                rect.x = frameDetectBox.getDetectBoxX() - rect.width / 125.0 * 5.5;
                rect.y = frameDetectBox.getDetectBoxY() - rect.height / 88.0 * 70.1;

                debugImage.setResultCode(5);
            } catch (Exception e) {
                CGLogger.e("Check mrz valid fail: " + e.getMessage());

                rect.width = frameDetectBox.getDetectBoxWidth() * 125.0 / 114.0;
                rect.height = rect.width * 88.0 / 125.0;
                rect.x = frameDetectBox.getDetectBoxX() - rect.width / 125.0 * 5.5;
                rect.y = frameDetectBox.getDetectBoxY() - rect.height / 88.0 * 70.1;

                debugImage.setResultCode(5);
            }

            // These writes change the inherited corner objects themselves, and the same objects
            // are handed to rect, so the detector and the result share them.
            leftUpPoint.x = rect.x;
            leftUpPoint.y = rect.y;

            rightUpPoint.x = rect.x + rect.width;
            rightUpPoint.y = rect.y;

            rightDownPoint.x = rect.x + rect.width;
            rightDownPoint.y = rect.y + rect.height;

            leftDownPoint.x = rect.x;
            leftDownPoint.y = rect.y + rect.height;

            rect.setLeftUpPoint(leftUpPoint);
            rect.setRightUpPoint(rightUpPoint);
            rect.setRightDownPoint(rightDownPoint);
            rect.setLeftDownPoint(leftDownPoint);

            debugImage.setDetectPoints(rect);

            // The raw MRZ JSON is stored only for detect core 2.
            if (coreConfig.getDetectCore() == 2) {
                debugImage.setResult(jsonString);
            }

        } else {
            // With no JSON returned, the box-based fallback is used with code 5, and no raw result
            // is stored.
            rect.width = frameDetectBox.getDetectBoxWidth() * 125.0 / 114.0;
            rect.height = rect.width * 88.0 / 125.0;
            rect.x = frameDetectBox.getDetectBoxX() - rect.width / 125.0 * 5.5;
            rect.y = frameDetectBox.getDetectBoxY() - rect.height / 88.0 * 70.1;

            leftUpPoint.x = rect.x;
            leftUpPoint.y = rect.y;

            rightUpPoint.x = rect.x + rect.width;
            rightUpPoint.y = rect.y;

            rightDownPoint.x = rect.x + rect.width;
            rightDownPoint.y = rect.y + rect.height;

            leftDownPoint.x = rect.x;
            leftDownPoint.y = rect.y + rect.height;

            rect.setLeftUpPoint(leftUpPoint);
            rect.setRightUpPoint(rightUpPoint);
            rect.setRightDownPoint(rightDownPoint);
            rect.setLeftDownPoint(leftDownPoint);

            debugImage.setDetectPoints(rect);

            debugImage.setResultCode(5);
        }


        return debugImage;
    }

}
