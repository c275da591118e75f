/*
 * Shows the detected image after capture with finish, cancel and reshot buttons. onCreate reads
 * the SDK config from the intent's "config" JSON extra, wraps the image data from SdkCore.state in
 * a CGImage, applies keystone correction at orientation 0, and only then keeps a mutable copy of
 * the detect bitmap, so the copy holds the corrected image. The buttons hand cgImage to
 * DetectLauncher: finish reports it as captured, cancel ends detection, and reshot opens step 2
 * with the copy as the detect bitmap.
 */
package com.miterio.cgimagerecognitionsdk.ui.detect_result_activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.exception.CGException;
import com.miterio.cgimagerecognitionsdk.R;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;
import com.miterio.loggercore.CGLogger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import detect.sdk.internal.launcher.DetectLauncher;
import recognition.internal.support.SdkUtils;
import recognition.internal.support.core.SdkCore;
import recognition.internal.support.widget.ClickGuard;
import recognition.internal.support.widget.PreviewOverlay;
import recognition.view.util.ViewUtils;

public class DetectResultActivity extends Activity {

    public ImageView imageView;
    public ImageButton finishButton;
    public ImageButton cancelButton;
    public ImageButton reshotButton;
    /**
     * Mutable copy of the detect bitmap taken in onCreate after keystone correction; reshot makes
     * it cgImage's detect bitmap.
     */
    public Bitmap resultBitmap;
    public SDKConfig config;
    public CGImage cgImage;
    public PreviewOverlay overlay;
    /**
     * Checked at the top of each of the three click handlers; a handler returns without acting
     * when the guard reports the view blocked.
     */
    public ClickGuard clickGuard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detect_result);

        clickGuard = new ClickGuard();
        overlay = new PreviewOverlay();

        Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
        // A missing "config" extra gives a null string, which Gson turns into a null config.
        config = gson.fromJson(getIntent().getStringExtra("config"), SDKConfig.class);

        ViewUtils.setImmersiveMode(this);

        cgImage = new CGImage(SdkCore.state.getImageData());

        // Must run before the copy below, because correction may replace cgImage with a new
        // instance.
        correctKeystone();

        // The copy is mutable and independent of the detect bitmap, so it survives when reshot
        // recycles that bitmap.
        resultBitmap = cgImage.getDetectBitmap().copy(cgImage.getDetectBitmap().getConfig(), true);

        findViews();

        setupButtons();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is ignored on this screen
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void findViews() {
        imageView = findViewById(R.id.detect_result_imageView);
        finishButton = findViewById(ViewUtils.getResourceId(this, "id", "finish_button"));
        cancelButton = findViewById(ViewUtils.getResourceId(this, "id", "cancel_button"));
        reshotButton = findViewById(ViewUtils.getResourceId(this, "id", "reshot_button"));
    }

    public void setupButtons() {
        // The image view first shows cgImage's current detect bitmap, not resultBitmap; both start
        // with the same pixels.
        Bitmap originBitmap = cgImage.getDetectBitmap();
        CGLogger.d("DetectResultActivity", "result originBitmap: " + originBitmap.getWidth() + "," + originBitmap.getHeight());
        imageView.setImageBitmap(originBitmap);

        finishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickGuard.isBlocked(v)) return;

                DetectLauncher.onImageCaptured(cgImage, DetectResultActivity.this);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickGuard.isBlocked(v)) return;

                DetectLauncher.cancelDetect(DetectResultActivity.this);
            }
        });

        reshotButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickGuard.isBlocked(v)) return;

                // The current detect bitmap is recycled and replaced by the saved copy before
                // opening step 2, so neither the image view nor cgImage holds a
                // recycled bitmap.
                imageView.setImageBitmap(resultBitmap);
                cgImage.getDetectBitmap().recycle();
                cgImage.setDetectBitmap(resultBitmap);
                DetectLauncher.openPageForStep(DetectResultActivity.this, 2);
            }
        });
        // The cancel icon is resolved by name, and the four views are passed to the overlay with
        // the rotation held in SdkCore.state.
        cancelButton.setImageResource(ViewUtils.getResourceId(this, "drawable", "ic_cancel"));
        overlay.show(SdkCore.state.getRotation(), reshotButton, cancelButton, finishButton, imageView);
    }

    public void correctKeystone() {
        // Only orientation 0 is corrected; any other orientation keeps the image as captured.
        if (SdkCore.state.getOrientation() != 0)
            return;

        // On failure the error is shown and cgImage stays the uncorrected image, which onCreate
        // goes on to use.
        try {
            cgImage = DetectLauncher.getRecognitionCore().keystoneCorrection(cgImage);
        } catch (CGException e) {
            SdkUtils.showError(this, e.getErrorCode(), e.getMessage());
        }
    }
}
