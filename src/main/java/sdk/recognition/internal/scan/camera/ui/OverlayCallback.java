/*
 * Adds to ScanCallback a query for the overlay box's four corners, eight ints in all.
 */
package sdk.recognition.internal.scan.camera.ui;

public interface OverlayCallback extends ScanCallback {
    /**
     * The overlay box's corners in view pixels, as x,y pairs: left up, right up, right down, left
     * down.
     */
    int[] getCornerPoints();
}
