/*
 * Eagerly created singleton holding the core's shared state: the current CGCoreConfig and the two
 * detectors. init must run before search, because the detector fields start null and release sets
 * them to null again. search reads config.getDetectType() on every call, so a readConfig takes
 * effect from the next search. keystoneCorrection uses neither detector, only the native call and
 * OpenCV's bitmap conversion.
 */
package com.miterio.cgimagerecognitioncore.sdk;

import android.app.Activity;
import android.graphics.Bitmap;

import com.miterio.cgimagerecognitioncore.control.CGImage;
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

import org.opencv.android.Utils;
import org.opencv.core.Mat;

import imaging.engine.core.detect.detector.CardBorderDetector;
import imaging.engine.core.detect.detector.PassportDetector;

/**
 * The image core: owns the detectors, searches a frame for the document of the configured type
 * (passports, type 3, by their MRZ; everything else by its border) and corrects the keystone of
 * a found document.
 */
public class CGImageRecognitionCore {
    private static final CGImageRecognitionCore INSTANCE = new CGImageRecognitionCore();

    public CGCoreConfig config = new CGCoreConfig();
    public CardBorderDetector cardBorderDetector;
    public PassportDetector passportDetector;

    public static CGImageRecognitionCore getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the image library and makes the detectors; detectors already made are kept.
     */
    public void init(Activity activity) throws CGException {
        try {
            // Any Throwable, including a link error from a missing native library, becomes a
            // CGException with code 25001, so callers handle a single checked type.
            nu.pattern.OpenCV.loadLocally();
        } catch (Throwable e) {
            throw new CGException(25001, "Image library not loaded: " + e.getMessage());
        }
        // A new LicenseManager is made on every init but goes only to detectors not yet built. A
        // second init therefore keeps the first detectors and their manager, while release
        // followed by init builds fresh ones.
        LicenseManager licenseManager = new LicenseManager(activity);
        if (cardBorderDetector == null) cardBorderDetector = new CardBorderDetector(licenseManager);
        if (passportDetector == null) passportDetector = new PassportDetector(licenseManager);
    }

    public void readConfig(CGCoreConfig config) {
        // The reference itself is kept, not a copy, so later changes the caller makes to the same
        // object reach the next search.
        this.config = config;
    }

    public void release() {
        cardBorderDetector = null;
        passportDetector = null;
    }

    public CGImage search(DetectBox detectBox, Mat mat) throws CGException {
        // Type 3 goes to the passport detector; every other value, 0 and 101 included, goes to the
        // border detector. In both cases the current config object travels with the box and the
        // frame.
        if (config.getDetectType() == 3) {
            return passportDetector.detect(detectBox, mat, config);
        }
        return cardBorderDetector.detect(detectBox, mat, config);
    }

    /**
     * Warps the document inside the image's detect points to an upright rectangle. The result is
     * a copy with the corrected bitmap, detect points on its own corners (so correcting it again
     * changes nothing) and result code 1.
     */
    public CGImage keystoneCorrection(CGImage image) throws CGException {
        CGRect rect = image.getDetectPoints();
        int[] p = rect == null ? null : rect.toPoints();
        if (p == null || image.getDetectBitmap() == null) {
            throw new CGException(25001, "Keystone correction needs an image with detect points");
        }
        Mat mat = new Mat();
        Utils.bitmapToMat(image.getDetectBitmap(), mat);
        // Passes the native address of the Mat, the eight corner ints in toPoints order and the
        // detect type. The corrected picture is then read back from this same Mat, at whatever
        // size the Mat has after the call.
        CGICoreMobile.CardFrame_KeystoneCorrection(mat.getNativeObjAddr(), p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], image.getDetectType());
        Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap);
        // The Mat's native memory is freed only after matToBitmap has copied from it.
        mat.release();
        CGLogger.d("keystone correction: " + bitmap.getWidth() + "," + bitmap.getHeight());

        // Working on a copy leaves the caller's image with its original bitmap and corners, while
        // mode, type, index and result carry over.
        CGImage corrected = new CGImage(image);
        corrected.setDetectBitmap(bitmap);
        // The corners sit on the new bitmap's edges: an 856 x 540 result gives (0,0), (856,0),
        // (856,540) and (0,540), so toPoints covers the whole picture; x and y stay 0.
        CGRect own = new CGRect();
        own.width = bitmap.getWidth();
        own.height = bitmap.getHeight();
        own.setLeftUpPoint(new LeftUpPoint(0, 0));
        own.setRightUpPoint(new RightUpPoint(own.width, 0));
        own.setRightDownPoint(new RightDownPoint(own.width, own.height));
        own.setLeftDownPoint(new LeftDownPoint(0, own.height));
        corrected.setDetectPoints(own);
        corrected.setResultCode(1);
        return corrected;
    }
}
