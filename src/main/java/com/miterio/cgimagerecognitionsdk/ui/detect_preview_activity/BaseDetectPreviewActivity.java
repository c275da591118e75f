/*
 * Builds the preview screen once per onCreate: it reads the SDK config from the launching intent,
 * wraps the image data held in SdkCore.state as a CGImage and binds the layout views into public
 * fields. It then leaves sizing and overlay content to the subclass's adjustLayout. Finish, cancel
 * and back all leave through DetectLauncher, and cancel and back both go to step 1.
 */
package com.miterio.cgimagerecognitionsdk.ui.detect_preview_activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitionsdk.R;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;

import detect.sdk.internal.launcher.DetectLauncher;
import recognition.internal.support.core.SdkCore;
import recognition.internal.support.widget.ClickGuard;
import recognition.view.util.ViewUtils;

/**
 * The preview page: the captured image with the corners found on it, before the edit page.
 * Finish opens the edit page (DetectResultActivity), cancel goes back to the camera. Subclasses
 * size the views to the screen in adjustLayout.
 */
public abstract class BaseDetectPreviewActivity extends Activity {
    public CGImage cgImage;
    public SDKConfig config;
    public View previewContainer;
    public ImageView imageView;
    public ImageButton cancelButton;
    public ImageButton finishButton;
    public View guideView;
    public DetectView detectView;
    public ClickGuard clickGuard = new ClickGuard();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every view field comes back
        // null.
        setContentView(R.layout.ir_activity_detect_preview);
        // The intent extra "config" carries the SDKConfig as JSON, decoded with the launcher's
        // shared Gson.
        config = DetectLauncher.gson.fromJson(getIntent().getStringExtra("config"), SDKConfig.class);
        ViewUtils.setImmersiveMode(this);
        cgImage = new CGImage(SdkCore.state.getImageData());

        previewContainer = findViewById(R.id.ir_preview_container);
        imageView = findViewById(R.id.ir_preview_image);
        detectView = findViewById(R.id.ir_detect_view);
        guideView = findViewById(R.id.ir_preview_guide);
        finishButton = findViewById(R.id.ir_preview_finish_button);
        cancelButton = findViewById(R.id.ir_preview_cancel_button);

        imageView.setImageBitmap(cgImage.getDetectBitmap());
        // DetectView scales corner points by its own width over this value, so it must be the
        // width of the same detect bitmap that imageView shows.
        detectView.imageWidth = cgImage.getDetectBitmap().getWidth();
        finishButton.setOnClickListener(v -> {
            // Taps that clickGuard reports as blocked are ignored, here and on the cancel button.
            if (!clickGuard.isBlocked(v)) DetectLauncher.openEditPage(this);
        });
        cancelButton.setOnClickListener(v -> {
            if (!clickGuard.isBlocked(v)) DetectLauncher.openPageForStep(this, 1);
        });
        // Runs last because subclasses read cgImage, config and the bound views.
        adjustLayout();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never simply finishes this activity; it goes to step 1 like
        // cancel.
        DetectLauncher.openPageForStep(this, 1);
    }

    public abstract void adjustLayout();
}
