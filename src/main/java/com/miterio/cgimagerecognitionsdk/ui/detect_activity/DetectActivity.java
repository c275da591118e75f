/*
 * One camera screen, set up in onCreate and torn down in onDestroy. CameraView.start receives the
 * frame handler of either the card detector or the processor, and only that one of the two fields
 * is set; takePicture and the overlay callbacks follow the same choice. Device tilt goes from the
 * OrientationEventListener to two places. RotationTracker turns the guide text, the buttons and
 * the processor's rotation. OrientationDetector shows, hides and turns the rotate hint through the
 * callbacks at the end.
 */
package com.miterio.cgimagerecognitionsdk.ui.detect_activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miterio.cgimagerecognitioncore.model.DetectBox;
import com.miterio.cgimagerecognitionsdk.R;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;
import com.miterio.loggercore.CGLogger;

import detect.sdk.internal.config.ConfigHolder;
import detect.sdk.internal.launcher.DetectLauncher;
import detect.sdk.internal.rotation.RotationAnimator;
import detect.sdk.internal.rotation.RotationTracker;
import image.recognition.sdk.detect.card.callback.DetectCallback;
import image.recognition.sdk.detect.card.detector.BaseCardDetector;
import image.recognition.sdk.detect.card.detector.SecondaryCertificateDetector;
import recognition.view.util.ViewUtils;
import sdk.recognition.internal.scan.camera.CameraView;
import sdk.recognition.internal.scan.camera.processor.BaseProcessor;
import sdk.recognition.internal.scan.camera.processor.FrameProcessor;
import sdk.recognition.internal.scan.camera.processor.ManualCaptureProcessor;
import sdk.recognition.internal.scan.camera.ui.OverlayCallback;
import sdk.ui.camera.overlay.orientation.OrientationDetector;
import sdk.ui.camera.overlay.orientation.OrientationHandler;
import sdk.ui.camera.overlay.orientation.OrientationListener;

/**
 * The camera page of one session page. It reads the page's config from the "config" extra and
 * feeds the camera's preview frames to a processor: the secondary-certificate detector for type
 * 101, else FrameProcessor, which captures by itself once the card is aligned, or
 * ManualCaptureProcessor when autoDetectThreshold is 0 and only the shutter captures. The detect
 * box is in view pixels: the preview as it lies for a landscape page (orientation 1), turned a
 * quarter for a portrait one.
 */
public class DetectActivity extends Activity implements OverlayCallback, DetectCallback, OrientationListener, OrientationHandler {
    public SDKConfig config;
    public CameraView cameraView;
    public BaseProcessor processor;
    public BaseCardDetector cardDetector;
    public TextView guideView;
    public ImageView rotateHintView;
    public RotationTracker rotationTracker = new RotationTracker();
    public RotationAnimator rotationAnimator = new RotationAnimator();
    public OrientationDetector orientationDetector;
    public OrientationEventListener orientationSensor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ir_activity_detect);
        // The page's settings arrive as a JSON string extra and are parsed with the launcher's
        // shared Gson, so each page gets its own SDKConfig object.
        config = DetectLauncher.gson.fromJson(getIntent().getStringExtra("config"), SDKConfig.class);
        ViewUtils.setImmersiveMode(this);
        // Published as a method reference to this page's config, so DetectLauncher reads this
        // page's orientation until the reference is replaced.
        DetectLauncher.orientation = config::getOrientation;

        // Added at index 0, the container's first child, so it is drawn under the guide, the hint
        // and the buttons laid over it.
        cameraView = new CameraView(this);
        ((FrameLayout) findViewById(R.id.ir_camera_container)).addView(cameraView, 0,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        guideView = findViewById(R.id.ir_guide_title);
        guideView.setText(config.getDetectGuideTitle());
        rotateHintView = findViewById(R.id.ir_rotate_hint);
        rotateHintView.setImageDrawable(ConfigHolder.getRotateDrawable(this));
        View shutter = findViewById(R.id.ir_shutter_button);
        View cancel = findViewById(R.id.ir_detect_cancel_button);
        shutter.setOnClickListener(v -> takePicture());
        cancel.setOnClickListener(v -> DetectLauncher.cancelDetect(this));
        // Only these three controls turn with the device; the camera view is never turned, and the
        // hint is turned separately by the rotateTo methods.
        rotationAnimator.addTarget(guideView);
        rotationAnimator.addTarget(shutter);
        rotationAnimator.addTarget(cancel);
        rotationTracker.addListener(rotationAnimator);
        orientationDetector = new OrientationDetector(this, this, config);

        // Type 101 bypasses the processor completely: processor stays null, no detect box is
        // built, no rotation listener is added, and the detector gets the camera view as its
        // controller.
        if (config.getDetectType() == 101) {
            cardDetector = new SecondaryCertificateDetector(this, this, config);
            cardDetector.cameraController = cameraView;
            cameraView.start(cardDetector::onPreviewFrame);
        } else {
            processor = config.getAutoDetectThreshold() > 0 ? new FrameProcessor(this, this, config) : new ManualCaptureProcessor(this, this, config);
            processor.cameraView = cameraView;
            // The box is built from the preview size and stored, and the session activated, before
            // cameraView.start passes frames to the processor, so the first frame already finds a
            // box set.
            processor.session.setDetectBox(buildDetectBox(cameraView.getPreviewWidth(), cameraView.getPreviewHeight()));
            processor.session.setActive(true);
            // The lambda reads the processor field each time it runs, and that field is assigned
            // above, so every step the tracker reports reaches the current processor.
            rotationTracker.addListener((from, to) -> processor.rotation = to);
            processor.prepare(this);
            cameraView.start(processor::onPreviewFrame);
        }
        orientationSensor = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int angle) {
                rotationTracker.onOrientationChanged(angle);
                orientationDetector.update(angle);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The sensor runs only between onResume and onPause; it is built in onCreate, so it exists
        // by the first onResume.
        orientationSensor.enable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        orientationSensor.disable();
    }

    @Override
    protected void onDestroy() {
        // The camera stops before the processor is released, the reverse of onCreate, where the
        // processor was set up before the camera started.
        cameraView.stop();
        if (processor != null) processor.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not finish the activity on its own; closing is left to
        // DetectLauncher.cancelDetect, the same call the cancel button makes.
        DetectLauncher.cancelDetect(this);
    }

    public void takePicture() {
        // processor is null only on the type 101 path, where cardDetector is always set, so one of
        // the two is always present here.
        if (processor != null) processor.takePicture();
        else cardDetector.takePicture();
    }

    /**
     * A centred box with the document's proportions, 80% of the frame at most: an ID-1 card, or
     * for passports (type 3) the MRZ band of a passport page. Built in frame pixels and, for a
     * portrait page, turned to the view as FrameProcessor turns it back.
     */
    public DetectBox buildDetectBox(int frameW, int frameH) {
        // For a 1920 x 1080 frame and a card, the ratio is about 1.585, so w = min(1536, 864 x
        // 1.585 = 1369.6) = 1369.6 and h = 864, placed at x 275.2, y 108.
        double ratio = config.getDetectType() == 3 ? 125.0 / 88.0 : 85.6 / 54.0;
        double w = Math.min(frameW * 0.8, frameH * 0.8 * ratio), h = w / ratio;
        double x = (frameW - w) / 2, y = (frameH - h) / 2;
        // For a passport, the band starts 5.5/125 in from the page's left and 72.1/88 down. It
        // takes 0.9 of the height left below that point and 114/125 of the width. x and y are
        // shifted while w and h still hold the full page, so these four lines must stay in this
        // order. On the same 1920 x 1080 frame, the page of 1227.3 x 864 at 346.4, 108 becomes a
        // band of 1119.3 x 140.5 at 400.4, 815.9.
        if (config.getDetectType() == 3) {
            x += w * 5.5 / 125.0;
            y += h * 72.1 / 88.0;
            h = h * (88.0 - 72.1) / 88.0 * 0.9;
            w = w * 114.0 / 125.0;
        }
        DetectBox box = new DetectBox();
        // On a portrait page the view is the frame turned a quarter, so width and height swap and
        // frame point (x, y) moves to view (y, frameW - x - w). The card box above becomes 864 x
        // 1369.6 at 108, 275.2 in a 1080 x 1920 view.
        if (config.getOrientation() == 0) {
            box.setViewWidth(frameH);
            box.setViewHeight(frameW);
            box.setDetectBoxX(y);
            box.setDetectBoxY(frameW - x - w);
            box.setDetectBoxWidth(h);
            box.setDetectBoxHeight(w);
        } else {
            // Any orientation other than 0 keeps frame coordinates unchanged.
            box.setViewWidth(frameW);
            box.setViewHeight(frameH);
            box.setDetectBoxX(x);
            box.setDetectBoxY(y);
            box.setDetectBoxWidth(w);
            box.setDetectBoxHeight(h);
        }
        return box;
    }

    @Override
    public int[] getCornerPoints() {
        // Returns the box stored in onCreate as four whole-pixel view corners; it relies on
        // processor, which is null for type 101.
        return processor.session.getDetectBox().toPoints();
    }

    @Override
    public void onLineDetected() {
        guideView.setTextColor(Color.GREEN);
    }

    @Override
    public void onLineLost() {
        guideView.setTextColor(Color.WHITE);
    }

    @Override
    public void onCorrectionResult(int resultCode) {
        CGLogger.d("keystone correction result: " + resultCode);
    }

    @Override
    public void onResultCode(int resultCode) {
        CGLogger.d("secondary certificate correction result: " + resultCode);
    }

    @Override
    public void onOrientationChange() {
        CGLogger.d("device orientation changed");
    }

    // OrientationDetector gives states relative to the page (portrait: held as the page lies), so
    // the rotate-phone hint shows in the landscape states.
    @Override
    public void onLandscape() {
        // This only sets visibility; the turn of the hint is set separately by the rotateTo
        // methods.
        rotateHintView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReverseLandscape() {
        onLandscape();
    }

    @Override
    public void onPortrait() {
        rotateHintView.setVisibility(View.GONE);
    }

    @Override
    public void onReversePortrait() {
        onPortrait();
    }

    @Override
    public void rotateToLandscape() {
        // The hint's rotation in degrees for each target is 0 for landscape, 90 for reverse
        // portrait, 180 for reverse landscape and 270 for portrait. Each call sets the value
        // outright rather than adding to it.
        rotateHintView.setRotation(0);
    }

    @Override
    public void rotateToReversePortrait() {
        rotateHintView.setRotation(90);
    }

    @Override
    public void rotateToReverseLandscape() {
        rotateHintView.setRotation(180);
    }

    @Override
    public void rotateToPortrait() {
        rotateHintView.setRotation(270);
    }
}
