/*
 * Binds three buttons to DetectLauncher calls behind one shared clickGuard. The image comes from a
 * static field set before launch, not from the intent. Back presses are swallowed, so the buttons
 * are the only way off the page.
 */
package com.miterio.cgimagerecognitionsdk.ui.detect_result_activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.miterio.cgimagerecognitionsdk.R;

import detect.sdk.internal.launcher.DetectLauncher;
import image.recognition.sdk.engine.RecognitionEngine;
import recognition.internal.support.widget.ClickGuard;
import recognition.view.util.ViewUtils;

/**
 * The result page of a secondary certificate (type 101): shows the frame it was found in
 * (previewBitmap); finish keeps the corrected card image (RecognitionEngine.pendingResult), reshot
 * goes back to the camera, cancel ends the session.
 */
public class DetectSecondaryCertificateResultActivity extends Activity {
    /**
     * Read once in onCreate, so it must be set before this activity starts; being static, it keeps
     * the bitmap referenced after the page closes until it is replaced.
     */
    public static Bitmap previewBitmap;
    public ClickGuard clickGuard = new ClickGuard();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detect_result);
        ViewUtils.setImmersiveMode(this);
        ((ImageView) findViewById(R.id.detect_result_imageView)).setImageBitmap(previewBitmap);
        ImageButton finish = findViewById(R.id.finish_button);
        ImageButton cancel = findViewById(R.id.cancel_button);
        ImageButton reshot = findViewById(R.id.reshot_button);
        finish.setOnClickListener(v -> {
            // pendingResult is read only at tap time, so it must still hold the result when finish
            // is pressed.
            if (!clickGuard.isBlocked(v)) DetectLauncher.onImageCaptured(RecognitionEngine.pendingResult.getResult(), this);
        });
        cancel.setOnClickListener(v -> {
            if (!clickGuard.isBlocked(v)) DetectLauncher.cancelDetect(this);
        });
        reshot.setOnClickListener(v -> {
            if (!clickGuard.isBlocked(v)) DetectLauncher.openPageForStep(this, 1);
        });
    }

    /**
     * Empty body without super, so the system back action neither finishes nor leaves this page.
     */
    @Override
    public void onBackPressed() {
    }
}
