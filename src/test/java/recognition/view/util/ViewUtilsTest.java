/*
 * Checks ViewUtils.saveDebugImage. Nothing happens unless SDKConfig.saveImage is set; once it is
 * set, the crop bitmap is always recycled, and with the storage permission the image is written
 * through MediaStore as a JPEG. The second test places the nested Media provider under
 * MediaStore.AUTHORITY and a primary mounted volume, so the inserts, updates and file opening the
 * method performs land in Media, whose row and file the assertions then read.
 */
package recognition.view.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.MediaStore;

import com.miterio.cgimagerecognitioncore.control.CGImageDebug;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {
    @Test
    public void debugImageIsSavedOnlyWhenAskedAndDroppedWithoutPermission() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SDKConfig config = new SDKConfig();
        CGImageDebug image = new CGImageDebug();
        image.setCropBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));

        // saveImage is left at its default, and the bitmap is kept.
        ViewUtils.saveDebugImage(activity, config, image);
        assertFalse(image.getCropBitmap().isRecycled());

        // No storage permission is granted in this test, so nothing is written, yet the bitmap is
        // still recycled.
        config.saveImage = true;
        ViewUtils.saveDebugImage(activity, config, image);
        assertTrue(image.getCropBitmap().isRecycled());
    }

    /** The media store: it keeps the one row's values, and opens its item to a file if it has one. */
    public static class Media extends ContentProvider {
        /**
         * This row is the provider's only state. insert and update merge into it, so a later
         * update overwrites earlier keys such as IS_PENDING, and delete empties it.
         */
        final ContentValues row = new ContentValues();
        File file;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Every insert answers with id 1 appended to the given uri.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { row.putAll(values); return ContentUris.withAppendedId(uri, 1); }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { row.putAll(values); return 1; }
        @Override public int delete(Uri uri, String s, String[] a) { row.clear(); return 1; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // With no file set, the item cannot be opened; the second half of the test relies on
            // this.
            return file == null ? null : ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** With the permission, on the phone's storage: the item's bytes are what its name and type say, or (not opened) it is dropped. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void debugImageIsSavedAsItsTypeOrDropped() throws Exception {
        // Under NATIVE graphics mode the bitmap is encoded by real native code, so the saved bytes
        // can be checked.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // WRITE_EXTERNAL_STORAGE is granted to the application, so the saving path is taken.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("emulated", activity.getFilesDir(), "Phone", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        // Registered under MediaStore.AUTHORITY, so the resolver calls on media URIs reach this
        // provider.
        Media media = Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY).get();
        media.file = new File(activity.getFilesDir(), "item");
        SDKConfig config = new SDKConfig();
        config.saveImage = true;
        CGImageDebug image = new CGImageDebug();
        image.setCropBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));

        ViewUtils.saveDebugImage(activity, config, image);
        assertTrue(media.row.getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith(".jpg"));
        assertEquals("image/jpeg", media.row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        byte[] saved = Files.readAllBytes(media.file.toPath());
        // The first two bytes, each masked to 0..255 and joined, must form 0xFFD8, the JPEG
        // start-of-image marker.
        assertEquals(0xFFD8, (saved[0] & 255) << 8 | saved[1] & 255);
        // IS_PENDING reads 0 in the kept row once the call has returned.
        assertEquals(0, (int) media.row.getAsInteger(MediaStore.Images.Media.IS_PENDING));

        media.file = null;
        media.row.clear();
        // A fresh bitmap is needed, because the previous call recycled the first one.
        image.setCropBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        ViewUtils.saveDebugImage(activity, config, image);
        // With the item not opened, the row ends empty and the bitmap is still recycled.
        assertEquals(0, media.row.size());
        assertTrue(image.getCropBitmap().isRecycled());
    }
}
