/*
 * Fits the preview to the screen width. The container and the overlay get the same size, so that
 * DetectView's single scale fits both axes. The overlay then gets its texts and corners, and
 * PreviewOverlay is shown with the current rotation.
 */
package com.miterio.cgimagerecognitionsdk.ui.detect_preview_activity;

import android.util.DisplayMetrics;
import android.view.ViewGroup;

import recognition.internal.support.core.SdkCore;
import recognition.internal.support.widget.PreviewOverlay;

/**
 * The portrait preview (type 5): the image fills the screen width and keeps its aspect ratio.
 */
public class PortraitDetectPreviewActivity extends BaseDetectPreviewActivity {

    @Override
    public void adjustLayout() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Example: a 1080-pixel-wide screen and a 2000x1500 bitmap give 1080 / 2000 * 1500 = 810
        // pixels high.
        int height = (int) ((float) width / cgImage.getDetectBitmap().getWidth() * cgImage.getDetectBitmap().getHeight());
        for (android.view.View view : new android.view.View[]{previewContainer, detectView}) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
        }
        detectView.setTitle(config.getEditPageGuideTitle());
        detectView.setHint(config.getDetectPreviewGuideHint());
        detectView.setDetectBoxPoints(SdkCore.state.getDetectBoxPoints());
        // The setters above only store values; this invalidate makes them appear.
        detectView.refresh();
        new PreviewOverlay().show(SdkCore.state.getRotation(), detectView, imageView, cancelButton, finishButton, previewContainer, guideView);
    }
}
