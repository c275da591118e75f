/*
 * Checks that turning the device rotates the detection page, driving a DetectActivity under
 * Robolectric with a JSON config extra and then feeding one orientation reading into its sensor;
 * the shared recognition core is set on DetectLauncher before the page starts and released after
 * every test.
 */
package com.miterio.cgimagerecognitionsdk.ui.detect_activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.miterio.cgimagerecognitioncore.sdk.CGImageRecognitionCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import detect.sdk.internal.launcher.DetectLauncher;

@RunWith(RobolectricTestRunner.class)
public class DetectActivityTest {
    @After
    public void tearDown() {
        // recognitionCore is a static on DetectLauncher, so it is released here to keep one test's
        // core from reaching the next.
        DetectLauncher.releaseCore();
    }

    /**
     * A device held upright (sensor angle 0) on a landscape page: the rotation tracker turns the
     * overlay and the frames' rotation to 270, and the orientation detector shows the rotate-phone
     * hint.
     */
    @Test
    public void deviceTurnRotatesTheOverlayAndShowsTheHint() {
        // Set before the activity is built, because setup() runs the page's creation, which reads
        // the launcher's core.
        DetectLauncher.recognitionCore = CGImageRecognitionCore.getInstance();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetectActivity.class)
                .putExtra("config", "{\"detectType\":1,\"orientation\":1}");
        // setup() takes the activity through create, start and resume, so the views and sensor
        // below exist before the first assertion.
        DetectActivity page = Robolectric.buildActivity(DetectActivity.class, intent).setup().get();
        // With no sensor reading yet, the hint starts hidden; this guards that the VISIBLE below
        // comes from the reading.
        assertEquals(View.GONE, page.rotateHintView.getVisibility());

        // Called directly on the listener, so the angle reaches the page without any real sensor.
        page.orientationSensor.onOrientationChanged(0);

        assertEquals(270f, page.guideView.getRotation(), 0);
        assertEquals(270f, page.processor.rotation, 0);
        assertEquals(View.VISIBLE, page.rotateHintView.getVisibility());
        assertEquals(180f, page.rotateHintView.getRotation(), 0);
    }
}
