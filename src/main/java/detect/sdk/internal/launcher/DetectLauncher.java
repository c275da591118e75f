/*
 * Drives a multi-page capture session held entirely in static state. startDetect checks the
 * callback and the config, checks the license, initialises the recognition core and opens the
 * first page. detectNextPage picks the per-page config, feeds it to the core, and either opens
 * DetectActivity or, once every page is done, hands the collected images to the callback and
 * releases the core. onImageCaptured stores each image under its page index and advances to the
 * next page. The navigation helpers choose the next screen from detect type, orientation and step.
 * Each passes the current page config as a JSON "config" extra.
 */
package detect.sdk.internal.launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.control.license.LicenseManager;
import com.miterio.cgimagerecognitioncore.exception.CGException;
import com.miterio.cgimagerecognitioncore.model.CGCoreConfig;
import com.miterio.cgimagerecognitioncore.sdk.CGImageRecognitionCore;
import com.miterio.cgimagerecognitionsdk.model.PageConfig;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;
import com.miterio.cgimagerecognitionsdk.sdk.DetectCallBack;
import com.miterio.cgimagerecognitionsdk.ui.detect_activity.DetectActivity;
import com.miterio.cgimagerecognitionsdk.ui.detect_preview_activity.LandscapeDetectPreviewActivity;
import com.miterio.cgimagerecognitionsdk.ui.detect_preview_activity.PortraitDetectPreviewActivity;
import com.miterio.cgimagerecognitionsdk.ui.detect_result_activity.DetectResultActivity;
import com.miterio.cgimagerecognitionsdk.ui.detect_result_activity.DetectSecondaryCertificateResultActivity;
import com.miterio.loggercore.CGLogger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

import detect.sdk.internal.config.ConfigHolder;
import detect.sdk.internal.rotation.orientation.OrientationState;
import recognition.view.util.ViewUtils;

public class DetectLauncher {
    public static CGImageRecognitionCore recognitionCore;
    /**
     * Captured images in capture order. The list is emptied when they are delivered.
     */
    public static ArrayList<CGImage> images = new ArrayList<>();
    /**
     * serializeNulls keeps null fields in the JSON extras, and disableHtmlEscaping leaves
     * characters such as < and = unescaped.
     */
    public static Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /**
     * Zero-based page counter. It is compared with getDetectPageSize and with each PageConfig's
     * getIndex.
     */
    public static int pageIndex = 0;
    /**
     * Config for the current page. It is either a merged copy or the very same object as
     * ConfigHolder.sdkConfig.
     */
    public static SDKConfig detectConfig;
    public static DetectCallBack callBack;
    /**
     * openResultPage and openPageForStep call getOrientation on this for some types and steps. It
     * must be non-null before they take those paths.
     */
    public static OrientationState orientation;

    /**
     * Failures before the callback is stored go to ViewUtils.reportError. License and init
     * failures go to callBack.error. A failure opening the first page finishes the activity with
     * an error.
     */
    public static void startDetect(Activity activity, DetectCallBack callBack) {
        // detect call back can't be null
        if (callBack == null) {
            ViewUtils.reportError(25005, "DetectCallBack can't be null");
            return;
        }

        // config must be read first
        if (ConfigHolder.sdkConfig == null) {
            ViewUtils.reportError(25001, "Config is null, please read config first");
            return;
        }

        // set detect call back
        DetectLauncher.callBack = callBack;
        // The callback is stored in both holders so code reading either one reaches the same
        // callback.
        ConfigHolder.callBack = callBack;

        // log sdk config
        CGLogger.i("CGLog", "SDK Config: " + ConfigHolder.sdkConfig.toString());

        // get instance of CGImageRecognitionCore
        recognitionCore = CGImageRecognitionCore.getInstance();

        // start detect from page 0
        pageIndex = 0;

        try {
            // The license is checked against the base config's type and core, not a page override.
            // A refusal takes the same path as an init failure, so the core is never initialised.
            if (!new LicenseManager(activity).isCoreAllowForEdgeDetect(ConfigHolder.sdkConfig.getDetectType(), ConfigHolder.sdkConfig.getDetectCore())) {
                throw new CGException(25132, "This license is not permit for detect core[" + ConfigHolder.sdkConfig.getDetectCore() + "] detect type[" + ConfigHolder.sdkConfig.getDetectType() + "]");
            }
            // init core
            recognitionCore.init(activity);
        } catch (CGException e) {
            callBack.error(e.getErrorCode(), e.getMessage());
            return;
        }

        try {
            // detect first page
            detectNextPage(activity);
        } catch (CGException e) {
            ViewUtils.finishWithError(activity, e.getErrorCode(), e.getMessage());
        }

    }

    public static void openEditPage(Activity activity) {
        // Detect type 101 throws here instead of opening DetectResultActivity.
        if (detectConfig.getDetectType() == 101) {
            throw new UnsupportedOperationException("Secondary certificate does not have edit page.");
        }
        openActivity(activity, DetectResultActivity.class);
    }

    public static void onImageCaptured(CGImage image, Activity activity) {
        // record the picture
        image.setIndex(pageIndex);
        images.add(image);
        // finish self
        activity.finish();

        // move to next page
        pageIndex++;

        try {
            // detect next page
            detectNextPage(activity);
        } catch (CGException e) {
            // reportError takes no activity; the one passed in has just been finished.
            ViewUtils.reportError(e.getErrorCode(), e.getMessage());
        }
    }

    public static void loadConfig(String json) {
        ConfigHolder.sdkConfig = gson.fromJson(json, SDKConfig.class);
    }

    public static void detectNextPage(Activity activity) throws CGException {
        // Worked example with a page size of 2. Calls at pageIndex 0 and 1 open DetectActivity.
        // After the second capture pageIndex is 2, so the images are delivered. readConfig still
        // runs on that final call.
        CGLogger.i("Detect page: " + pageIndex);

        // select the strategy from default config
        selectStrategyConfig();

        // build core config
        CGCoreConfig cgCoreConfig = new CGCoreConfig();
        cgCoreConfig.setDetectCore(detectConfig.getDetectCore());
        cgCoreConfig.setDetectType(detectConfig.getDetectType());
        cgCoreConfig.setMode(detectConfig.getMode());
        cgCoreConfig.setAutoDetectThreshold(detectConfig.getAutoDetectThreshold());
        cgCoreConfig.setAutoDetectTwinklingThreshold(detectConfig.getAutoDetectTwinklingThreshold());
        cgCoreConfig.setEnableQualityCheck(detectConfig.isEnableQualityCheck());

        // read config
        recognitionCore.readConfig(cgCoreConfig);

        // The page count comes from the base sdkConfig, not from the page-merged detectConfig.
        if (pageIndex < ConfigHolder.sdkConfig.getDetectPageSize()) {
            // open detect page
            Intent intent = new Intent();
            intent.setClass(activity, DetectActivity.class);
            intent.putExtra("config", gson.toJson(detectConfig));
            activity.startActivity(intent);
        } else {
            CGImage[] detectedImages = new CGImage[images.size()];

            // The images are copied into an array before the list is cleared, so the next session
            // starts empty. The core is released before the callback receives the images.
            images.toArray(detectedImages);
            images.clear();
            releaseCore();

            // return detected images
            callBack.detectResult(detectedImages);
        }
    }

    public static void openActivity(Activity activity, Class<?> cls) {
        // open target page
        Intent intent = new Intent();
        intent.setClass(activity, cls);
        intent.putExtra("config", gson.toJson(detectConfig));
        activity.startActivity(intent);
        // The caller is finished after the target starts, so each navigation replaces the current
        // screen.
        activity.finish();
    }

    public static void releaseCore() {
        CGLogger.i("Release view sdk");
        // release core, reset recognition core
        if (recognitionCore != null) {
            recognitionCore.release();
            // Nulling the field makes repeated calls no-ops. startDetect fetches the instance
            // again.
            recognitionCore = null;
        }
    }

    /**
     * The first page whose getIndex equals pageIndex wins, and later duplicates are ignored. With
     * no pages or no match, detectConfig aliases sdkConfig, so changes made through it also reach
     * the base config.
     */
    public static void selectStrategyConfig() {
        ArrayList<PageConfig> pages = ConfigHolder.sdkConfig.getPages();
        if (pages != null) {
            for (PageConfig pageConfig : pages) {
                if (pageIndex == pageConfig.getIndex()) {
                    detectConfig = ConfigHolder.mergePageConfig(pageConfig);
                    CGLogger.i("Detect Strategy Config: " + detectConfig);
                    return;
                }
            }
        }

        detectConfig = ConfigHolder.sdkConfig;
        CGLogger.i("Detect Strategy Config: " + detectConfig);
    }

    public static void onDrawableChanged(Drawable drawable) {
        ConfigHolder.onDrawableChanged(drawable);
    }

    public static CGImageRecognitionCore getRecognitionCore() {
        return recognitionCore;
    }

    public static void setRotateDrawable(Drawable drawable) {
        ConfigHolder.setRotateDrawable(drawable);
    }

    public static void openResultPage(Activity activity) {
        // open result page
        switch (detectConfig.getDetectType()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 9:
                if (orientation.getOrientation() != 1) {
                    openActivity(activity, LandscapeDetectPreviewActivity.class);
                } else {
                    openActivity(activity, DetectResultActivity.class);
                }
                break;
            case 101:
                openActivity(activity, DetectSecondaryCertificateResultActivity.class);
                break;
            case 5:
                if (orientation.getOrientation() == 1) {
                    openActivity(activity, DetectResultActivity.class);
                } else {
                    openActivity(activity, PortraitDetectPreviewActivity.class);
                }
                break;
            default:
                openActivity(activity, DetectResultActivity.class);
                break;
        }
    }

    public static void cancelDetect(Activity activity) {
        // A user cancel is reported as error 25028 through finishWithError.
        ViewUtils.finishWithError(activity, 25028, "User cancel detect");
    }

    public static void openPageForStep(Activity activity, int step) {
        // Traced by case. For type 5, step 1 opens DetectActivity, and step 2 opens the portrait
        // preview unless orientation is 1. For type 101, any step opens DetectActivity. For other
        // types, step 1 opens DetectActivity and step 2 opens the landscape preview unless
        // orientation is 1. For type 5 and the other types, steps other than 1 and 2 open nothing.
        int detectType = detectConfig.getDetectType();
        if (detectType == 5) {
            switch (step) {
                case 1:
                    openActivity(activity, DetectActivity.class);
                    break;
                case 2:
                    if (orientation.getOrientation() != 1) {
                        openActivity(activity, PortraitDetectPreviewActivity.class);
                    } else {
                        openActivity(activity, DetectActivity.class);
                    }
                    break;
            }
        } else if (detectType == 101 || step == 1) {
            openActivity(activity, DetectActivity.class);
        } else if (step == 2) {
            if (orientation.getOrientation() != 1) {
                openActivity(activity, LandscapeDetectPreviewActivity.class);
            } else {
                openActivity(activity, DetectActivity.class);
            }
        }

    }
}
