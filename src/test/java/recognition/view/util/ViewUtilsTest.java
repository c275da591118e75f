package recognition.view.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.miterio.cgimagerecognitioncore.control.CGImageDebug;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {
    @Test
    public void debugImageIsSavedOnlyWhenAskedAndDroppedWithoutPermission() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SDKConfig config = new SDKConfig();
        CGImageDebug image = new CGImageDebug();
        image.setCropBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));

        ViewUtils.saveDebugImage(activity, config, image);
        assertFalse(image.getCropBitmap().isRecycled());

        config.saveImage = true;
        ViewUtils.saveDebugImage(activity, config, image);
        assertTrue(image.getCropBitmap().isRecycled());
    }
}
