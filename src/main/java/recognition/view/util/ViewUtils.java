/*
 * Static helpers for the recognition screens, with no state kept between calls. finishWithError
 * closes the activity before handing the code and message to reportError, which forwards them to
 * ErrorReporter. saveDebugImage runs only when the SDK config asks for saved images. It writes the
 * recognizer's cropped bitmap to the device image store: a single legacy MediaStore insert below
 * Android Q, and a pending entry that is filled and then published on Q and later. Failures while
 * saving are logged through CGLogger, not thrown.
 */
package recognition.view.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.miterio.cgimagerecognitioncore.control.CGImageDebug;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;
import com.miterio.loggercore.CGLogger;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

import recognition.view.util.core.report.ErrorReporter;

public class ViewUtils {
    /**
     * Searches only the app's own package resources, for example type "drawable" with a name; an
     * unknown name yields 0 rather than an exception.
     */
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Parse color string to ColorInt, default to RED color.
     */
    public static int parseColor(String color) {
        // Any parse failure, such as "#12" (neither 7 nor 9 characters), is logged and gives
        // Color.RED, so callers always receive a usable color int.
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            CGLogger.e("Parse color[" + color + "] error:" + e.getMessage() + "\nuse RED color for default");
            return Color.RED;
        }
    }

    /**
     * Passes an error to the error reporter.
     *
     * @param errorCode error code
     * @param errorMsg  error message
     */
    public static void reportError(int errorCode, String errorMsg) {
        ErrorReporter.error(errorCode, errorMsg);
    }

    // Hides the system bars and hides them again whenever they come back
    public static void setImmersiveMode(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // The listener handles only later changes; the call at the end of the method sets the
        // initial state.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The bars came back, for example after a swipe, so the same three flags are
                // applied again to hide them.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            }
        });
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Finishing is skipped for a null activity or one already finishing, but the error is reported
     * in every case, after the finish request.
     */
    public static void finishWithError(Activity activity, int errorCode, String msg) {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
        reportError(errorCode, msg);
    }

    public static void saveDebugImage(Activity activity, SDKConfig config, CGImageDebug cgImageDebug) {
        // With saving disabled the method returns silently, with nothing logged.
        if (!config.isSaveImage()) {
            return;
        }
        // Only the null and recycled cases set this message and fall through to the log at the
        // end; every other branch returns early.
        String error;
        if (cgImageDebug == null) {
            error = "save debug image, but CGImage is null";
        } else {
            Bitmap originBitmap = cgImageDebug.getCropBitmap();
            if (originBitmap == null) {
                error = "save debug image, but origin bitmap is null";
            } else if (originBitmap.isRecycled()) {
                error = "save debug image, but origin bitmap was recycled";
            } else if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                CGLogger.e("Save debug image, but permission not granted");
                originBitmap.recycle();
                return;
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    //noinspection deprecation
                    MediaStore.Images.Media.insertImage(activity.getApplicationContext().getContentResolver(), originBitmap, "", "");
                    originBitmap.recycle();
                } else {
                    ContentValues values = new ContentValues();
                    // The display name is the current epoch milliseconds, giving a name of the
                    // form <millis>.jpg.
                    String fileName = System.currentTimeMillis() + ".jpg";
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    // IS_PENDING 1 keeps the new entry hidden from other apps while its bytes are
                    // written; it is reset to 0 below.
                    values.put(MediaStore.Images.Media.IS_PENDING, 1);
                    ContentResolver resolver = activity.getContentResolver();
                    Set<String> volumes = MediaStore.getExternalVolumeNames(activity);
                    if (volumes.isEmpty()) {
                        CGLogger.e("Can't save debug image: can't get volume name");
                        return;
                    }
                    String[] volumeNames = volumes.toArray(new String[0]);
                    // The set has no fixed order, so this takes whichever external volume it
                    // yields first.
                    String volumeName = volumeNames[0];
                    Uri collection = MediaStore.Images.Media.getContentUri(volumeName);
                    Uri item = resolver.insert(collection, values);
                    if (item == null) {
                        CGLogger.e("Can't save debug image: resolver insert failed");
                        return;
                    }
                    try (ParcelFileDescriptor fileDescriptor = resolver.openFileDescriptor(item, "w", null)) {
                        // A null descriptor means nothing can be written, so the pending row is
                        // deleted to leave no empty entry behind.
                        if (fileDescriptor == null) {
                            CGLogger.e("Can't save debug image: open fileDescriptor failed");
                            resolver.delete(item, null, null);
                            originBitmap.recycle();
                            return;
                        } else {
                            try (FileOutputStream fileOutputStream = new FileOutputStream(fileDescriptor.getFileDescriptor())) {
                                // The bitmap is compressed at JPEG quality 100 into memory, and
                                // the whole array is then written in one call.
                                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                                originBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                fileOutputStream.write(outputStream.toByteArray());
                            }
                        }
                    } catch (IOException e) {
                        CGLogger.e("Can't save debug image: " + e.getMessage());
                    }
                    // Clearing the values first makes the update change only IS_PENDING, not the
                    // name or MIME type again.
                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    resolver.update(item, values, null, null);

                    originBitmap.recycle();
                }
                return;
            }
        }
        // Reached only from the null-wrapper, null-bitmap and recycled-bitmap branches.
        CGLogger.e(error);
    }
}
