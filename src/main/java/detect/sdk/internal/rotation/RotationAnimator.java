/*
 * Receives rotation changes as a RotationListener and sets the "rotation" property of each
 * registered target through ObjectAnimator with zero duration, so each change applies at once.
 * onRotationChanged rewrites the transitions between 0 and 270 to use -90, so targets turn a
 * quarter turn rather than sweeping through 270 degrees. rotateTo and rotateTargets set an
 * absolute angle on the registered targets or on objects passed in. Each target must have a float
 * rotation property that ObjectAnimator can set.
 */
package detect.sdk.internal.rotation;

import android.animation.ObjectAnimator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;

public class RotationAnimator implements RotationListener {
    public ArrayList<Object> targets = new ArrayList<>();
    /**
     * Cleared by the first animateRotation call.
     */
    public boolean firstRun = true;

    public RotationAnimator() {
    }

    public void addTarget(Object view) {
        targets.add(view);
    }

    /**
     * Synchronized on the instance. Each target runs from fromRotation to toRotation with zero
     * duration.
     */
    public final synchronized void animateRotation(float fromRotation, float toRotation) {
        if (firstRun) {
            firstRun = false;
            for (Object view : targets) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(view, "rotation", fromRotation, toRotation);
                anim.setDuration(0);
                anim.setInterpolator(new LinearInterpolator());
                anim.setRepeatCount(0);
                anim.start();
            }
        } else {
            for (Object view : targets) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(view, "rotation", fromRotation, toRotation);
                anim.setDuration(0);
                anim.setInterpolator(new LinearInterpolator());
                anim.setRepeatCount(0);
                anim.start();
            }
        }
    }

    public void rotateTo(float rotation) {
        for (Object view : targets) {
            // With a single value, ObjectAnimator takes the target's current rotation as the start
            // and this value as the end.
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "rotation", rotation);
            anim.setDuration(0);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(0);
            anim.start();
        }
    }

    public void rotateTargets(float rotation, Object... rotateTargets) {
        for (Object target : rotateTargets) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(target, "rotation", rotation);
            anim.setDuration(0);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(0);
            anim.start();
        }
    }

    @Override
    public void onRotationChanged(int fromRotation, int toRotation) {
        // Worked example: 0 to 270 animates 0 to -90, and 270 to 0 animates -90 to 0, matching the
        // value left by the first case. Other pairs, such as 90 to 180, pass through unchanged.
        if (fromRotation == 0 && toRotation == 270) {
            animateRotation(fromRotation, -90);
        } else if (fromRotation == 270 && toRotation == 0) {
            animateRotation(-90, toRotation);
        } else {
            animateRotation((float) fromRotation, (float) toRotation);
        }
    }

}
