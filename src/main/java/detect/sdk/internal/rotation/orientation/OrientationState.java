/*
 * Single query for the page's current orientation code, read on demand.
 */
package detect.sdk.internal.rotation.orientation;

/**
 * The page orientation: 1 landscape, 0 portrait.
 */
public interface OrientationState {
    int getOrientation();
}
