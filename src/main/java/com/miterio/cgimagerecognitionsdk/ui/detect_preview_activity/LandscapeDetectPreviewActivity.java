/*
 * Sizes the landscape detect preview so the detect bitmap fills the screen height at its own
 * aspect ratio, then fits the detect view beside the button panel. adjustLayout sets the preview
 * container size at once and then posts two tasks: one reads the laid-out button panel width and
 * calls setSize, the other shows the PreviewOverlay once the container is laid out. getFullWidth
 * and hasNavigationBar add the navigation bar size to the display width.
 */
package com.miterio.cgimagerecognitionsdk.ui.detect_preview_activity;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.miterio.cgimagerecognitionsdk.R;

import recognition.internal.support.core.SdkCore;
import recognition.internal.support.widget.PreviewOverlay;

public class LandscapeDetectPreviewActivity extends BaseDetectPreviewActivity {

    @Override
    public void adjustLayout() {
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int fullHeight = metrics.heightPixels;
        final int fullWidth = getFullWidth(metrics);

        // Height-fit width: a 4000x3000 bitmap on a 1080-pixel-tall display gives 1080 / 3000 *
        // 4000 = 1440.
        float scaledWidth = (float) fullHeight / cgImage.getDetectBitmap().getHeight() * cgImage.getDetectBitmap().getWidth();

        // At orientation 0 the bitmap's width and height swap roles, so the same bitmap gives 3000
        // * (1080 / 4000) = 810.
        if (config.getOrientation() == 0) {
            float divide = (float) fullHeight / cgImage.getDetectBitmap().getWidth();
            scaledWidth = cgImage.getDetectBitmap().getHeight() * divide;
        }
        // Final copy so the posted Runnable can capture the width chosen above.
        final float panelScaledWidth = scaledWidth;

        ViewGroup.LayoutParams previewContainerParams = previewContainer.getLayoutParams();

        previewContainerParams.width = (int) scaledWidth;
        previewContainerParams.height = fullHeight;

        final RelativeLayout buttonPanel = findViewById(R.id.button_panel);
        // Posted because the panel width is known only after layout; with fullWidth 1600 and a
        // 200-pixel panel, 1440 + 200 >= 1600, so the detect view gets 1600 - 200 = 1400.
        buttonPanel.post(new Runnable() {
            @Override
            public void run() {
                int buttonWidth = buttonPanel.getWidth();
                // Shrink the detect view so that it leaves room for the button panel
                int fixedWidth = panelScaledWidth + buttonWidth >= fullWidth ? fullWidth - buttonWidth : (int) panelScaledWidth;
                setSize(fixedWidth, fullHeight);
            }
        });
        previewContainer.setLayoutParams(previewContainerParams);

        previewContainer.post(new Runnable() {
            @Override
            public void run() {
                new PreviewOverlay().show(SdkCore.state.getRotation(), detectView, imageView, cancelButton, finishButton, previewContainer, guideView);
            }
        });
    }

    public final void setSize(int width, int height) {
        ViewGroup.LayoutParams params = detectView.getLayoutParams();
        params.width = width;
        params.height = height;
        detectView.setLayoutParams(params);
        // Title, hint and detect box points are applied after the new size has been laid out, then
        // the view is redrawn.
        detectView.post(new Runnable() {
            @Override
            public void run() {
                detectView.setTitle(config.getEditPageGuideTitle());
                detectView.setHint(config.getDetectPreviewGuideHint());
                detectView.setDetectBoxPoints(SdkCore.state.getDetectBoxPoints());
                detectView.refresh();
            }

        });
    }

    public final int getFullWidth(DisplayMetrics metrics) {
        int navigationBarWidth = 0;
        Resources resources = getResources();
        // The navigation bar dimension counts only when config_showNavigationBar is true, e.g.
        // 2200 + 126 = 2326; otherwise the plain display width is returned.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int height = 0;
        if (id > 0) {
            height = resources.getDimensionPixelSize(id);
        }
        if (hasNavigationBar(getResources())) {
            navigationBarWidth = height;
        }
        return metrics.widthPixels + navigationBarWidth;
    }

    public final boolean hasNavigationBar(Resources resources) {
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }
}
