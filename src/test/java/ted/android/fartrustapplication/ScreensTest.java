/*
 * Two Robolectric tests that need no server. The first checks MyApplication's record of live
 * activities as activities are set up and destroyed through ActivityController. The second checks
 * the extras SignActivity returns when OK is tapped, with and without clearing.
 */
package ted.android.fartrustapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** ApiTask's popup actions and OtpActivity walk the live activities, oldest first. */
    @Test
    public void applicationKeepsLiveActivitiesInOrder() {
        ActivityController<AppCompatActivity> first = Robolectric.buildActivity(AppCompatActivity.class).setup();
        ActivityController<AppCompatActivity> second = Robolectric.buildActivity(AppCompatActivity.class).setup();
        ActivityController<AppCompatActivity> third = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // The middle activity is destroyed, so removal from the middle of the list is checked, not
        // only from its end.
        second.pause().stop().destroy();
        List<Activity> live = MyApplication.getActivities();
        assertFalse(live.contains(second.get()));
        // indexOf gives -1 for a missing activity, hence the >= 0 check before comparing first's
        // position with third's.
        assertTrue(live.indexOf(first.get()) >= 0 && live.indexOf(first.get()) < live.indexOf(third.get()));
        // a copy: callers finish activities while walking it
        live.clear();
        assertTrue(MyApplication.getActivities().contains(third.get()));
    }

    /** What ApplicationActivity reads back under request code 78: index, and clear or the PNG. */
    @Test
    public void signReturnsIndexAndSignature() {
        // A solid blue 20×10 image, compressed to PNG, stands as the existing signature and is
        // passed with index 5 the way the form passes it.
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

        SignActivity signed = Robolectric.buildActivity(SignActivity.class,
                new Intent().putExtra("index", 5).putExtra("bitmap", png.toByteArray())).setup().get();
        // OK alone, with no new stroke drawn, still returns RESULT_OK with the index unchanged and
        // bytes that decode as an image.
        signed.findViewById(R.id.ok).performClick();
        Bundle result = shadowOf(signed).getResultIntent().getExtras();
        assertEquals(Activity.RESULT_OK, shadowOf(signed).getResultCode());
        assertEquals(5, result.getInt("index"));
        byte[] bytes = result.getByteArray("bitmap");
        assertNotNull(bytes);
        assertNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));

        SignActivity cleared = Robolectric.buildActivity(SignActivity.class,
                new Intent().putExtra("index", 5).putExtra("bitmap", png.toByteArray())).setup().get();
        // Clear followed by OK returns clear set to true, and the index stays 5 so the form knows
        // which board to empty.
        cleared.findViewById(R.id.clear).performClick();
        cleared.findViewById(R.id.ok).performClick();
        result = shadowOf(cleared).getResultIntent().getExtras();
        assertTrue(result.getBoolean("clear"));
        assertEquals(5, result.getInt("index"));
    }
}
