/*
 * Told the previous and the new rotation whenever the rotation changes.
 */
package detect.sdk.internal.rotation;

public interface RotationListener {
    void onRotationChanged(int fromRotation, int toRotation);
}
