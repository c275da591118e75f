/*
 * Renders a list of strings as CODE_39 barcodes in the background, one bitmap per string in input
 * order, and passes the whole list to the callback. MySave is created in onPreExecute, on the main
 * thread before doInBackground starts, and supplies the saved barcode width and height. The run is
 * all or nothing: an empty string or an encoding failure ends it with null, and the callback runs
 * only for a non-empty list.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class BarcodeTasks extends AsyncTask<Void, Void, ArrayList<Bitmap>> {

    private final WeakReference<Context> context;

    private final ArrayList<String> array;

    private final callback callback;

    /**
     * Set in onPreExecute rather than the constructor, so it is non-null only once the task has
     * been executed.
     */
    private MySave save;

    BarcodeTasks(Context context, ArrayList<String> array, callback callback) {
        this.context = new WeakReference<>(context);
        this.array = array;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        save = new MySave(context.get());
    }

    @Override
    protected ArrayList<Bitmap> doInBackground(Void... voids) {
        ArrayList<Bitmap> arrays = new ArrayList<>();

        for (String content : array) {
            // One empty entry aborts the whole run and discards bitmaps already made.
            if (content.length() == 0)
                return null;

            // 先判斷內容為ISO-8859-1還是UTF-8之後，再進行編碼

            String encoding = null;
            // Same character-set rule as BarcodeTask: any char above 255 switches to UTF-8.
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

                // Every entry is requested at the same saved width and height.
                BitMatrix result = writer.encode(content, BarcodeFormat.CODE_39, save.getB_width(), save.getB_height(), hints);

                int width = result.getWidth();
                int height = result.getHeight();

                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    int offset = y * width;
                    for (int x = 0; x < width; x++) {
                        pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }
                // Unset modules are opaque white here, so RGB_565 is enough and takes half the
                // memory of ARGB_8888.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                arrays.add(bitmap);
            } catch (WriterException e) {
                e.printStackTrace();
                MyTool.showDialog(context.get(), e.getMessage(), true, null);
                return null;
            }
        }
        return arrays;
    }

    @Override
    protected void onPostExecute(ArrayList<Bitmap> bitmaps) {
        // An empty input list yields an empty result, which is treated like a failure and skips
        // the callback.
        if (bitmaps != null && !bitmaps.isEmpty()) {
            callback.onComplete(bitmaps);
        }
    }

    /**
     * Receives the bitmaps in input order from onPostExecute, on the main thread.
     */
    public interface callback {
        void onComplete(ArrayList<Bitmap> bitmaps);
    }

}
