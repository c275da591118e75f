/*
 * Four rotation commands, one per device state. The implementer turns the overlay to match;
 * nothing is returned.
 */
package sdk.ui.camera.overlay.orientation;

/**
 * Turns the camera page's overlay to OrientationDetector's device state.
 */
public interface OrientationHandler {
    void rotateToLandscape();

    void rotateToReversePortrait();

    void rotateToReverseLandscape();

    void rotateToPortrait();
}
