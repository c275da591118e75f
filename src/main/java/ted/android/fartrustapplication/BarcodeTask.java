/*
 * Renders one string as a barcode bitmap off the main thread with ZXing and passes it to the
 * callback. The constructor captures the format, the content and a MySave for the saved width.
 * doInBackground picks a character set, encodes, and maps the bit matrix to pixels. onPostExecute
 * calls the callback only for a non-null bitmap, and start runs the task once, as AsyncTask allows
 * one execute per instance.
 */
package ted.android.fartrustapplication;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

class BarcodeTask extends AsyncTask<Void, Void, Bitmap> {

    /**
     * Weak reference to the context, read only for the CODE_39 height conversion.
     */
    private final WeakReference<Context> context;

    private final BarcodeFormat format;

    private final String content;

    private final callback callback;

    private final MySave save;

    BarcodeTask(Context context, BarcodeFormat format, String content, callback callback) {
        this.context = new WeakReference<>(context);
        this.format = format;
        this.content = content;
        this.callback = callback;

        save = new MySave(context);
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        // Empty content gives no bitmap, so the callback is not called.
        if (content.length() == 0)
            return null;

        // 先判斷內容為ISO-8859-1還是UTF-8之後，再進行編碼

        String encoding = null;
        // Any char above 255 lies outside ISO-8859-1, so UTF-8 is requested; otherwise hints stay
        // null and ZXing uses its default character set.
        for (int i = 0; i < content.length(); i++) {
            if (content.charAt(i) > 255) {
                encoding = "UTF-8";
                break;
            }
        }
        Map<EncodeHintType, Object> hints = null;
        if (encoding != null) {
            hints = new HashMap<>(2);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        try {
            MultiFormatWriter writer = new MultiFormatWriter();

            int height;
            // CODE_39 is drawn as a 48dp-high strip; every other format is requested as a square
            // whose side is the saved width.
            if (format.equals(BarcodeFormat.CODE_39))
                height = MyTool.density(context.get(), 48);
            else
                height = save.getWidth();

            BitMatrix result = writer.encode(content, format, save.getWidth(), height, hints);

            // The size is read back from the matrix because the encoder's result may differ from
            // the requested size.
            int width = result.getWidth();
            height = result.getHeight();

            int[] pixels = new int[width * height];
            // 空白處為透明的白色
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = result.get(x, y) ? Color.BLACK : 0x00FFFFFF;
                }
            }
            // ARGB_8888 keeps the zero alpha of unset modules, so the background stays
            // see-through.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null)
            callback.onComplete(bitmap);
    }

    void start() {
        execute();
    }

    interface callback {
        void onComplete(Bitmap bitmap);
    }

}
