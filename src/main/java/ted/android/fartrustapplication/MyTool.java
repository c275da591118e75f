package ted.android.fartrustapplication;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the screens.
 */
class MyTool {

    interface files {
        void onComplete(ArrayList<File> list);
    }

    private static final AtomicInteger noticeId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    static int density(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Keeps the layout at the font size it was made for, whatever the system font scale is.
     */
    static void adjustFontScale(AppCompatActivity activity) {
        Configuration configuration = activity.getResources().getConfiguration();
        if (configuration.fontScale != 1f) {
            configuration.fontScale = 1f;
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            metrics.scaledDensity = metrics.density;
            activity.getResources().updateConfiguration(configuration, metrics);
        }
    }

    static void showDialog(Context context, int resId, boolean cancelable, Runnable action) {
        showDialog(context, context.getString(resId), cancelable, action);
    }

    /**
     * A message with an OK button that runs action (may be null). A cancelable dialog with an
     * action also gets a cancel button. Safe to call from any thread.
     */
    static void showDialog(Context context, String message, boolean cancelable, Runnable action) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> showDialog(context, message, cancelable, action));
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            if (action != null)
                action.run();
        });
        if (cancelable && action != null)
            builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    static String getText(AppCompatEditText editText) {
        return editText.getText() == null ? "" : editText.getText().toString();
    }

    /**
     * A default of "##name" is the value saved under that key (e.g. "##手機號碼"); any other text is
     * itself. Never null.
     */
    static String getDefault(Context context, String string) {
        if (string == null)
            return "";
        if (string.startsWith("##"))
            return new MySave(context).get(string);
        return string;
    }

    /**
     * The file's bytes in Base64, or "" when there is none or it can't be read; a required field
     * (must) tells the user why.
     */
    static String toBase64(Context context, File file, boolean must) {
        int error;
        if (file == null) {
            error = R.string.error_path;
        } else {
            try (InputStream in = new FileInputStream(file)) {
                return Base64.encodeToString(read(in), Base64.NO_WRAP);
            } catch (IOException e) {
                e.printStackTrace();
                error = R.string.error_file;
            } catch (OutOfMemoryError e) {
                error = R.string.error_memory;
            }
        }
        if (must)
            showDialog(context, error, true, null);
        return "";
    }

    static File compressImage(Context context, Bitmap bitmap) throws IOException {
        return compressImage(context, bitmap, false);
    }

    /**
     * Writes bitmap to a new file in the cache: PNG when png is set (signatures keep their
     * transparency), else JPEG.
     */
    static File compressImage(Context context, Bitmap bitmap, boolean png) throws IOException {
        File file = new File(context.getCacheDir(), System.currentTimeMillis() + (png ? ".png" : ".jpeg"));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : 80, out);
        }
        return file;
    }

    /**
     * Copies the picked images into cache files off the main thread; files gets them on the main
     * thread. An image that can't be read is left out.
     */
    static void newFileS(Context context, List<Uri> uriS, files files) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            ArrayList<File> list = new ArrayList<>();
            for (int i = 0; i < uriS.size(); i++) {
                File file = new File(app.getCacheDir(), System.currentTimeMillis() + "_" + i + ".jpeg");
                try (InputStream in = app.getContentResolver().openInputStream(uriS.get(i));
                     OutputStream out = new FileOutputStream(file)) {
                    out.write(read(in));
                    list.add(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            new Handler(Looper.getMainLooper()).post(() -> files.onComplete(list));
        }).start();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Opens url in the app's web screen.
     */
    static void showWebView(Context context, String url) {
        Intent intent = new Intent(context, BlankActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    static String versionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    static int getNoticeId() {
        return noticeId.incrementAndGet();
    }

    /**
     * Undoes the deep link's argument encryption: URL-safe Base64 of a 16-byte IV followed by
     * AES/CBC/PKCS5Padding ciphertext, keyed by SHA-256 of the setting fartrust.link.key. Gives
     * "" when the text does not decrypt.
     */
    static String decrypt(String string) {
        try {
            byte[] data = Base64.decode(string, Base64.URL_SAFE | Base64.NO_WRAP);
            byte[] key = MessageDigest.getInstance("SHA-256")
                    .digest(System.getProperty("fartrust.link.key", "fartrust-link-key").getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    static void LOG(String string) {
        Log.d("api", string);
    }
}
