/*
 * Image view that draws text as a barcode through a BarcodeTask and shows the bitmap it gets back.
 */
package ted.android.fartrustapplication;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.zxing.BarcodeFormat;

/**
 * Shows text as a barcode or QR code.
 */
public class FuckingQRView extends AppCompatImageView {

    public FuckingQRView(Context context) {
        super(context);
    }

    public FuckingQRView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void init(BarcodeFormat format, String content) {
        // Null content starts no task and leaves the current image as it is.
        if (content == null)
            return;
        // Each call starts a new task, and the bitmap arrives later through setImageBitmap.
        new BarcodeTask(getContext(), format, content, this::setImageBitmap).start();
    }
}
