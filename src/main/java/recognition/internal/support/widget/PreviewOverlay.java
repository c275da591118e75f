/*
 * Wraps one RotationAnimator that turns the given views together to a rotation angle.
 */
package recognition.internal.support.widget;

import android.view.View;

import detect.sdk.internal.rotation.RotationAnimator;

/**
 * Turns a page's views to the rotation the capture was made at.
 */
public class PreviewOverlay {
    public RotationAnimator animator = new RotationAnimator();

    public void show(float rotation, View... views) {
        // The cast passes the views array itself as the varargs, not as one nested element.
        animator.rotateTargets(rotation, (Object[]) views);
    }
}
