/*
 * Checks CardBorderDetector, and PassportDetector once, on DrawnCard frames under Robolectric: the
 * result code for each kind of frame, the in-place correction and crop sizes, and the error codes
 * of refused calls. JUnit builds a fresh instance per test, so every test gets its own detector,
 * with the licence check overridden to admit everything and a config of core 1, type 1 and
 * threshold 40. Several tests send two frames in a row to one detector, showing that a refused or
 * failing call leaves it able to search the next frame.
 */
package imaging.engine.core.detect.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.miterio.cgimagerecognitioncore.control.license.LicenseManager;
import com.miterio.cgimagerecognitioncore.exception.CGException;
import com.miterio.cgimagerecognitioncore.model.CGCoreConfig;
import com.miterio.cgimagerecognitioncore.model.DetectBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

import detect.sdk.internal.launcher.DrawnCard;

@RunWith(RobolectricTestRunner.class)
public class CardBorderDetectorTest {
    final CGCoreConfig config = new CGCoreConfig();
    // A detector the licence would admit.
    final CardBorderDetector detector = new CardBorderDetector(new LicenseManager(null)) {
        @Override
        public boolean isLicensePermitted(int detectCore, int detectType) {
            return true;
        }
    };

    {
        config.setDetectCore(1);
        config.setDetectType(1);
        config.setAutoDetectThreshold(40);
    }

    /** The camera page's landscape box, in a view the size of the frame. */
    static DetectBox box(double viewW, double viewH) {
        DetectBox box = new DetectBox();
        box.setViewWidth(viewW);
        box.setViewHeight(viewH);
        // Box coordinates are given for a 1280-wide frame and scaled to the view. At 640x360 the
        // box comes to 91.7, 36, with a size of 456.6 by 288.
        box.setDetectBoxX(183.4 * viewW / DrawnCard.W);
        box.setDetectBoxY(72 * viewH / DrawnCard.H);
        box.setDetectBoxWidth(913.2 * viewW / DrawnCard.W);
        box.setDetectBoxHeight(576 * viewH / DrawnCard.H);
        return box;
    }

    /**
     * Every frame goes through the same 640x360 view, which has the frame's 16:9 shape.
     */
    int code(Mat frame) throws CGException {
        return detector.detect(box(640, 360), frame, config).getResultCode();
    }

    @Test
    public void resultCodes() throws CGException {
        Mat aligned = DrawnCard.frame(0.99, 1.5);
        // The 1.5 degree tilt still gives 1. Afterwards the Mat is about 893 x 0.99 = 884 wide
        // instead of 1280.
        assertEquals(1, code(aligned));
        // Corrected in place to the card's size.
        assertEquals(884, aligned.width(), 12);

        // Scale 0.8 gives 3. Scale 0, a card shrunk to a point, gives 2 and leaves no detect
        // points in debugImage.
        assertEquals(3, code(DrawnCard.frame(0.8, 0)));
        assertEquals(2, code(DrawnCard.frame(0, 0)));
        assertNull(detector.debugImage.getDetectPoints());

        // With ready cleared, a frame that would give 1 gives 0.
        detector.ready = false;
        assertEquals(0, code(DrawnCard.frame(0.99, 0)));
    }

    @Test
    public void aFrameOfAnotherShapeIsRefusedAndTheNextOneStillSearched() throws CGException {
        try {
            // A 600x600 view against a 16:9 frame is refused with 25001. The next call with the
            // usual box still finds the card.
            detector.detect(box(600, 600), DrawnCard.frame(0.99, 0), config);
            fail();
        } catch (CGException e) {
            assertEquals(25001, e.getErrorCode());
        }
        assertEquals(1, code(DrawnCard.frame(0.99, 0)));
    }

    @Test
    public void aFrameThatFailsLeavesTheNextOneSearched() throws CGException {
        assertEquals(1, code(DrawnCard.frame(0.99, 0)));
        // Half the size: the detect bitmap kept from the first frame does not fit it.
        Mat small = new Mat();
        Imgproc.resize(DrawnCard.frame(0.99, 0), small, new Size(DrawnCard.W / 2, DrawnCard.H / 2));
        try {
            code(small);
            fail();
        } catch (CvException e) {
            // refused
        }
        assertEquals(1, code(DrawnCard.frame(0.99, 0)));
    }

    /** A passport's MRZ box near the frame's top left: its page runs out of the frame and is cut to it. */
    @Test
    public void passportPageBeyondTheFrameIsCutToIt() throws CGException {
        PassportDetector passports = new PassportDetector(new LicenseManager(null)) {
            @Override
            public boolean isLicensePermitted(int detectCore, int detectType) {
                return true;
            }
        };
        // The view is the size of the frame, so box coordinates are frame pixels; the width 913.2
        // is kept while the box moves to 20, 60.
        DetectBox box = box(DrawnCard.W, DrawnCard.H);
        box.setDetectBoxX(20);
        // Worked: 913.2 x 15.9 / 114 is about 127.4, so the crop is expected to be about 187.4
        // pixels high.
        box.setDetectBoxY(60);
        // The stand-in reads no MRZ.
        assertEquals(5, passports.detect(box, DrawnCard.frame(0.99, 0), config).getResultCode());
        // From the frame's top down to the page's foot, 15.9 of its 88 below the box's top.
        assertEquals(60 + box.getDetectBoxWidth() * 15.9 / 114, passports.cropBitmap.getHeight(), 1);
    }

    @Test
    public void twoAlignedFramesOfDifferentCardSizesAreBothCropped() throws CGException {
        assertEquals(1, code(DrawnCard.frame(0.99, 0)));
        assertEquals(1, code(DrawnCard.frame(0.97, 0)));
        // 893 x 0.97 is about 866, so the crop follows the second card, not the size kept from the
        // first.
        assertEquals(866, detector.cropBitmap.getWidth(), 12);
    }

    @Test
    public void withoutTheLicenceEveryFrameIsRefused() {
        // Without the override, a LicenseManager built on null refuses with 25132 before any
        // result is returned.
        CardBorderDetector refused = new CardBorderDetector(new LicenseManager(null));
        try {
            refused.detect(box(640, 360), DrawnCard.frame(0.99, 0), config);
            fail();
        } catch (CGException e) {
            assertEquals(25132, e.getErrorCode());
        }
    }
}
