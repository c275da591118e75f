/*
 * Carries one capture's state between the frame handler that creates it and the result pages that
 * read the image, box points and rotation. Storing a result also ends frame taking, because
 * setResult clears the active flag in the same call. Orientation is not stored as a number; it is
 * read through the OrientationState given at construction, so it reflects that source's current
 * value.
 */
package sdk.recognition.internal.scan.camera;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.model.DetectBox;

import detect.sdk.internal.rotation.orientation.OrientationState;

/**
 * One camera page's capture: its detect box (in view pixels), whether it still takes frames, the
 * device rotation of the last frame, how the capture was made (1 automatic, 0 shutter) and the
 * captured image.
 */
public class ScanSession {
    /**
     * Queried on every getOrientation call, so the value follows the source instead of being fixed
     * at construction.
     */
    private final OrientationState orientation;
    /**
     * Starts false, and nothing in this class sets it true, so a caller must call setActive(true)
     * before frames count.
     */
    private boolean active;
    private DetectBox detectBox;
    private int captureMode;
    private float rotation;
    /**
     * Null until setResult; while it is null, getDetectBoxPoints returns null.
     */
    private CGImage result;

    public ScanSession(OrientationState orientation) {
        this.orientation = orientation;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public DetectBox getDetectBox() {
        return detectBox;
    }

    public void setDetectBox(DetectBox detectBox) {
        this.detectBox = detectBox;
    }

    public void setCaptureMode(int captureMode) {
        this.captureMode = captureMode;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public int getOrientation() {
        return orientation.getOrientation();
    }

    /**
     * The captured image; the session stops taking frames once it has one.
     */
    public CGImage getImageData() {
        return result;
    }

    public void setResult(CGImage result) {
        this.result = result;
        // Ties the end of frame taking to the arrival of an image, even if setActive(true) was
        // called earlier.
        active = false;
    }

    /**
     * The corners found on the captured image, as x,y pairs, or null.
     */
    public int[] getDetectBoxPoints() {
        // Both null checks are needed: there may be no capture yet, or a capture without detected
        // points. Four corners come back as eight ints.
        return result == null || result.getDetectPoints() == null ? null : result.getDetectPoints().toPoints();
    }
}
