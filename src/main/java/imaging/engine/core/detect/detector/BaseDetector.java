/*
 * Base of the detectors, holding the state that persists between frames. mapDetectBox must run
 * before getRoi, because getRoi reads the frameDetectBox that mapDetectBox builds. The corner
 * points are rebuilt from the same numbers on each call. Licence checks go to the LicenseManager
 * given at construction.
 */
package imaging.engine.core.detect.detector;

import android.graphics.Bitmap;

import com.miterio.cgimagerecognitioncore.control.CGImageDebug;
import com.miterio.cgimagerecognitioncore.control.license.LicenseManager;
import com.miterio.cgimagerecognitioncore.model.DetectBox;
import com.miterio.cgimagerecognitioncore.model.cgrect.LeftDownPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.LeftUpPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.RightDownPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.RightUpPoint;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

/**
 * What the detectors share: the licence check, the detect box mapped to frame pixels (its
 * corners and frameDetectBox) and the bitmaps reused from frame to frame.
 */
public class BaseDetector {
    public LicenseManager licenseManager;
    public CGImageDebug debugImage;
    public Bitmap detectBitmap;
    public Bitmap cropBitmap;
    public LeftUpPoint leftUpPoint;
    public RightUpPoint rightUpPoint;
    public RightDownPoint rightDownPoint;
    public LeftDownPoint leftDownPoint;
    /**
     * Null until mapDetectBox has run; each call replaces it with a new box.
     */
    public DetectBox frameDetectBox;

    public BaseDetector(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    /**
     * Passes detectType first and detectCore second to the licence manager, the reverse of this
     * method's parameter order.
     */
    public boolean isLicensePermitted(int detectCore, int detectType) {
        return licenseManager.isCoreAllowForEdgeDetect(detectType, detectCore);
    }

    /**
     * Scales the box from view to frame pixels, e.g. a view 1000 wide over a frame 2000 wide
     * doubles every value.
     */
    public void mapDetectBox(DetectBox detectBox, int frameW, int frameH) {
        // With sx at 2, a box at x 100 with width 300 becomes x 200 with width 600, so its right
        // edge moves from 400 to 800.
        double sx = frameW / detectBox.getViewWidth();
        double sy = frameH / detectBox.getViewHeight();
        frameDetectBox = new DetectBox();
        frameDetectBox.setViewWidth(frameW);
        frameDetectBox.setViewHeight(frameH);
        frameDetectBox.setDetectBoxX(detectBox.getDetectBoxX() * sx);
        frameDetectBox.setDetectBoxY(detectBox.getDetectBoxY() * sy);
        frameDetectBox.setDetectBoxWidth(detectBox.getDetectBoxWidth() * sx);
        frameDetectBox.setDetectBoxHeight(detectBox.getDetectBoxHeight() * sy);
        // The corners come from the scaled box: left and top from its origin, right and bottom
        // from the origin plus the size, so x 200 with width 600 gives l 200 and r 800.
        double l = frameDetectBox.getDetectBoxX(), t = frameDetectBox.getDetectBoxY();
        double r = l + frameDetectBox.getDetectBoxWidth(), b = t + frameDetectBox.getDetectBoxHeight();
        leftUpPoint = new LeftUpPoint(l, t);
        rightUpPoint = new RightUpPoint(r, t);
        rightDownPoint = new RightDownPoint(r, b);
        leftDownPoint = new LeftDownPoint(l, b);
    }

    /**
     * The mapped box as a region of the frame, kept inside it.
     */
    public Rect getRoi(Mat mat) {
        // Negative origins are clamped to 0 and the size is cut to what fits; on a 640-wide mat, x
        // 600 with width 100 gives a width of 40.
        int x = Math.max(0, (int) frameDetectBox.getDetectBoxX());
        int y = Math.max(0, (int) frameDetectBox.getDetectBoxY());
        int w = Math.min((int) frameDetectBox.getDetectBoxWidth(), mat.width() - x);
        int h = Math.min((int) frameDetectBox.getDetectBoxHeight(), mat.height() - y);
        return new Rect(x, y, w, h);
    }
}
