/*
 * Lets the user sign on a SignBoard and returns the result to the caller. Bytes passed under
 * "bitmap" are decoded and preloaded. The signed flag is set by that preload or by any touch and
 * is cleared only by the clear button. ok() reports either the board as PNG bytes or clear=true.
 */
package ted.android.fartrustapplication;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;

/**
 * Signing on a full board (extras index, bitmap). OK returns index with the signature as PNG
 * bytes under "bitmap", or clear=true when the board is empty.
 */
public class SignActivity extends AppCompatActivity {

    private SignBoard signBoard;
    private boolean signed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTool.adjustFontScale(this);
        setContentView(R.layout.activity_sign);
        signBoard = findViewById(R.id.signBoard);
        byte[] bytes = getIntent().getByteArrayExtra("bitmap");
        if (bytes != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                signBoard.setBitmap(bitmap);
                signed = true;
            }
        }
        signBoard.setOnTouchListener((v, event) -> {
            signed = true;
            // Returning false passes the event on to SignBoard's own onTouchEvent, which does the
            // drawing.
            return false;
        });
        findViewById(R.id.clear).setOnClickListener(v -> {
            signBoard.clear();
            signed = false;
        });
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.ok).setOnClickListener(v -> ok());
    }

    private void ok() {
        Intent intent = new Intent();
        // index is echoed back unchanged, 0 if absent, so the caller can match this result to its
        // entry.
        intent.putExtra("index", getIntent().getIntExtra("index", 0));
        Bitmap bitmap = signBoard.getBitmap();
        // A touch that drew nothing still counts as signed. Only an untouched or cleared board, or
        // one with no bitmap yet, comes back as clear.
        if (!signed || bitmap == null) {
            intent.putExtra("clear", true);
        } else {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            intent.putExtra("bitmap", stream.toByteArray());
        }
        setResult(RESULT_OK, intent);
        finish();
    }
}
