/*
 * Runs secondary-certificate detection on camera preview frames. A native object detector locates
 * one card, the camera focuses on it, and a matching frame within 1.5 seconds of that focus
 * request runs a line search and keystone correction with the core configured for the detected
 * card type. A successful correction puts the result into static slots read by the result page,
 * then opens that page, under the shared capture lock and captured flag. takePicture hands off the
 * current frame the same way, without detection. Overlay drawing runs only when image saving is
 * on, and frameDone is set whenever a frame ends without a capture.
 */
package image.recognition.sdk.detect.card.detector;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.control.CGImageDebug;
import com.miterio.cgimagerecognitioncore.exception.CGException;
import com.miterio.cgimagerecognitioncore.model.CGCoreConfig;
import com.miterio.cgimagerecognitioncore.model.DetectBox;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;
import com.miterio.cgimagerecognitionsdk.ui.detect_result_activity.DetectSecondaryCertificateResultActivity;
import com.miterio.externals.CGICoreMobile;
import com.miterio.loggercore.CGLogger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import detect.sdk.internal.launcher.DetectLauncher;
import image.recognition.sdk.detect.card.CardInfo;
import image.recognition.sdk.detect.card.callback.DetectCallback;
import image.recognition.sdk.engine.RecognitionEngine;
import recognition.view.util.ViewUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * Per-frame state here (focus timing, stored region, overlay, cardInfo) carries over between calls
 * to processFrame.
 */
public class SecondaryCertificateDetector extends BaseCardDetector {

    public static final String TAG = "view_d";

    /**
     * Shared by all overlay drawing; the stroke width set in drawRegion stays in effect for the
     * later box and debug-point lines.
     */
    public Paint paint = new Paint();
    /**
     * Created lazily by drawRegion at preview size; drawDetectBox and drawDebugPoints assume
     * drawRegion has already run.
     */
    public Bitmap overlayBitmap;
    /**
     * Eight values of the last located region, read as x,y pairs for four corners in order.
     */
    public int[] lastRegion;
    public Canvas overlayCanvas;
    /**
     * Copied from result on the first frame; its detect box is then resized by adjustDetectBox.
     */
    public CardInfo cardInfo;

    /**
     * lastFocusTime and focusPending link a focus request to the next detection frame, which is
     * used only if it arrives within 1500 ms.
     */
    public long lastFocusTime = 0;
    public boolean focusPending = false;

    public SecondaryCertificateDetector(Activity activity, DetectCallback resultHandler, SDKConfig sdkConfig) {
        super(activity, resultHandler, sdkConfig);
    }

    /**
     * Trims the name, then maps it to the numeric code looked up in sdkConfig's
     * secondary-certificate set; both ID card sides map to 1. Any other name throws 25005, so
     * isSecondaryCertificate throws instead of returning false.
     */
    public final int toCertificateType(String cardType) throws CGException {
        switch (cardType.trim()) {
            case "IDCard_Front":
            case "IDCard_Back":
                return 1;
            case "DriverLicense":
                return 4;
            case "HealthInsuranceCard":
                return 2;
            case "VehicleLicense_Car":
                return 6;
            case "VehicleLicense_Motor":
                return 5;
            default:
                throw new CGException(25005,
                        "Second certificate type [" + cardType + "] can not recognize.");
        }
    }

    /**
     * Uses the same codes as toCertificateType; only the ID card sides also set mode (0 front, 1
     * back), so other types keep the mode copied from sdkConfig in applyConfig.
     */
    public final void applyCertificateType(CGCoreConfig config, String cardType) throws CGException {
        switch (cardType.trim()) {
            case "IDCard_Front":
                config.setMode(0);
                config.setDetectType(1);
                break;
            case "IDCard_Back":
                config.setMode(1);
                config.setDetectType(1);
                break;
            case "DriverLicense":
                config.setDetectType(4);
                break;
            case "HealthInsuranceCard":
                config.setDetectType(2);
                break;
            case "VehicleLicense_Car":
                config.setDetectType(6);
                break;
            case "VehicleLicense_Motor":
                config.setDetectType(5);
                break;
            default:
                throw new CGException(25005,
                        "Second certificate type [" + cardType + "] can not recognize.");
        }
    }

    /**
     * Clamps the origin at 0 and the right and bottom edges to the overlay size, then draws four
     * cyan lines. The right edge is the clamped x plus the width, so x=-20, width=500 on a
     * 480-wide overlay gives x 0 and right min(500, 480)=480. After clamping, the derived corner
     * values equal the top, right, left and bottom edges, so the lines trace an axis-aligned
     * rectangle.
     */
    public final void drawDetectBox(DetectBox detectBox) {
        int iDetectBoxX = (int) Math.max(detectBox.getDetectBoxX(), 0.0);
        int iDetectBoxY = (int) Math.max(detectBox.getDetectBoxY(), 0.0);
        int iDetectBoxRight = (int) Math.min(iDetectBoxX + detectBox.getDetectBoxWidth(), overlayBitmap.getWidth());
        int iDetectBoxRightUpY = Math.max(iDetectBoxY, 0);
        int iDetectBoxRightDownX = Math.min(iDetectBoxRight, overlayBitmap.getWidth());
        int iDetectBoxBottom = (int) Math.min(iDetectBoxRightUpY + detectBox.getDetectBoxHeight(), overlayBitmap.getHeight());
        int iDetectBoxLeftDownX = Math.max(iDetectBoxX, 0);
        int iDetectBoxLeftDownY = Math.min(iDetectBoxBottom, overlayBitmap.getHeight());

        Rect detectBoxRect = new Rect(iDetectBoxX, iDetectBoxY, Math.abs(iDetectBoxRight - iDetectBoxX), Math.abs(iDetectBoxBottom - iDetectBoxRightUpY));

        paint.setColor(Color.CYAN);
        overlayCanvas.drawLine(iDetectBoxX, iDetectBoxY, iDetectBoxRight, iDetectBoxRightUpY, paint);
        overlayCanvas.drawLine(iDetectBoxRight, iDetectBoxRightUpY, iDetectBoxRightDownX, iDetectBoxBottom, paint);
        overlayCanvas.drawLine(iDetectBoxRightDownX, iDetectBoxBottom, iDetectBoxLeftDownX, iDetectBoxLeftDownY, paint);
        overlayCanvas.drawLine(iDetectBoxLeftDownX, iDetectBoxLeftDownY, iDetectBoxX, iDetectBoxY, paint);
    }

    @Override
    public void processFrame(Mat previewMat) throws CGException {
        try {
            // Detection reads cameraPreviewSizeMat, not previewMat, and gets the app data
            // directory with a trailing separator.
            String objectsList = CGICoreMobile.ObjectDetection_DetectCard(cameraPreviewSizeMat.getNativeObjAddr(), activity.getApplicationInfo().dataDir + File.separator);
            if (cardInfo == null) {
                //以 JSON 複製目前的結果作為卡片資訊
                Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
                // A Gson round trip builds new objects, so later changes to cardInfo's detect box
                // leave result's own objects unchanged until applyCardInfo copies them back.
                // serializeNulls keeps null fields in the copy.
                cardInfo = gson.fromJson(gson.toJson(result), CardInfo.class);
            }
            handleObjectDetection(objectsList, previewMat);
        } catch (Exception e) {
            // Any failure, including JSON errors and the CGException for an unknown card type, is
            // rethrown as code 25001 with only the message.
            throw new CGException(25001, e.getMessage());
        }
    }

    /**
     * Acts only when exactly one object is listed. In the first phase, an 8-point region triggers
     * a focus and sets focusPending. In the second phase, the next matching frame within 1500 ms
     * stores the region, enlarges the box and runs the search if the region lies inside the frame.
     * An expired pending focus falls to the else branch and refocuses. Every path except a search
     * ends with frameDone = true.
     */
    public final void handleObjectDetection(String objectsList, Mat previewMat) throws CGException, JSONException {
        JSONObject objJson = new JSONObject(objectsList);
        if (objJson.has("ObjectList")
                && objJson.getJSONArray("ObjectList").length() == 1) {
            JSONObject objInfo = objJson.getJSONArray("ObjectList").getJSONObject(0);

            if (objInfo.has("Region")) {
                JSONArray region = objInfo.getJSONArray("Region");
                CGLogger.d(TAG, "[Object detection] objects region: " + region);
                if (objInfo.has("CardType")) {
                    String card_type = objInfo.getString("CardType");
                    CGLogger.d(TAG, "[Object detection] card type: " + card_type);
                    if (isSecondaryCertificate(card_type)) {
                        if (focusPending && (System.currentTimeMillis() - lastFocusTime <= 1500)) {
                            //依定位出的區域調整 detect box，再丟給線搜索確認。
                            focusPending = false;
                            storeRegion(region);
                            adjustDetectBox();

                            //判懷區域點 是否有超出相機區域
                            if (!isOutsideFrame(region)) {
                                searchCard(previewMat, card_type);
                                return;
                            }
                        } else if (region.length() == 8) {
                            //對定位出的區域點進行對焦。
                            float xRange = region.getInt(2) - region.getInt(0);
                            float yRange = region.getInt(7) - region.getInt(1);
                            cameraController.doFocus(xRange, yRange, previewMat.width(), previewMat.height());
                            lastFocusTime = System.currentTimeMillis();
                            focusPending = true;
                        }
                    }
                }
            }
        }
        frameDone = true;
    }

    /**
     * The core is reconfigured for this card type before each search, which uses cardInfo's
     * adjusted detect box. Result codes 1 and 3 go on to keystone correction; resultHandler gets
     * the correction code every time, and only code 1 leads to a capture.
     */
    public final void searchCard(Mat previewMat, String card_type) throws CGException {
        applyConfig(card_type);
        //線搜索確認
        CGImage searchResult = DetectLauncher.getRecognitionCore().search(cardInfo.getDetectBoxInfo(), previewMat);
        CGLogger.d(TAG, "search line result: " + searchResult.getResultCode());
        // The cast gives access to the debug corner points used for the overlay.
        CGImageDebug searchLineReport = (CGImageDebug) searchResult;

        if (sdkConfig.isSaveImage() && searchLineReport.getDebugPoints() != null) {
            int[] lineSearchCorners = searchLineReport.getDebugPoints();
            // drawRegion must run first because it creates and clears the overlay that the next
            // two calls draw on.
            drawRegion(lastRegion);
            drawDetectBox(cardInfo.getDetectBoxInfo());
            drawDebugPoints(lineSearchCorners);
        }

        CGLogger.d(TAG, "Secondary certificate line search result: " + searchResult.getResultCode());
        if (searchResult.getResultCode() == 1 || searchResult.getResultCode() == 3) {
            //若有判對，進行 keystone 校正
            CGImage keystoneCorrectionResult = DetectLauncher.getRecognitionCore().keystoneCorrection(searchResult);
            CGLogger.d(TAG, "Secondary certificate keystone correction result: " + keystoneCorrectionResult.getResultCode());
            resultHandler.onResultCode(keystoneCorrectionResult.getResultCode());
            if (keystoneCorrectionResult.getResultCode() == 1) {
                synchronized (BaseCardDetector.captureLock) {
                    // The flag is checked under the lock so that only one of this path and
                    // takePicture publishes a result. The return inside the lock skips frameDone
                    // even when another capture won.
                    if (!captured) {
                        captured = true;
                        ViewUtils.saveDebugImage(activity, sdkConfig, searchLineReport);
                        Bitmap bitmap = Bitmap.createBitmap(previewMat.width(), previewMat.height(), Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(previewMat, bitmap);
                        DetectSecondaryCertificateResultActivity.previewBitmap = bitmap;
                        applyCardInfo(cardInfo);
                        // Type 1 marks this automatic capture; takePicture uses 0.
                        result.setType(1);
                        result.setResult(new CGImage(keystoneCorrectionResult));
                        RecognitionEngine.pendingResult = result;
                        DetectLauncher.openResultPage(activity);
                    }
                    return;
                }
            }
        }
        frameDone = true;
    }

    /**
     * Copies cardInfo back into result, so the published result carries the detect box enlarged by
     * adjustDetectBox.
     */
    public final void applyCardInfo(CardInfo cardInfo) {
        result.setCardIndex(cardInfo.getCardIndex());
        result.setCardType(cardInfo.getCardType());
        result.setDetectBoxInfo(cardInfo.getDetectBoxInfo());
        result.setDisplayImageCorner(cardInfo.getDisplayImageCorner());
        result.setCornerRatio(cardInfo.getCornerRatio());
        result.setCornerPoint(cardInfo.getCornerPoint());
    }

    /**
     * Allocates the overlay once and clears it to transparent on reuse, then draws a closed white
     * outline through four x,y corners. It needs at least eight values.
     */
    public final void drawRegion(int[] lineSearchCorners) {
        if (overlayBitmap == null) {
            overlayBitmap = Bitmap.createBitmap(cameraController.getPreviewWidth(), cameraController.getPreviewHeight(), Bitmap.Config.ARGB_8888);
        }
        if (overlayCanvas == null) {
            overlayCanvas = new Canvas(overlayBitmap);
        } else {
            overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        paint.setStrokeWidth(5.0f);
        paint.setColor(Color.WHITE);

        overlayCanvas.drawLine(lineSearchCorners[0], lineSearchCorners[1], lineSearchCorners[2], lineSearchCorners[3], paint);
        overlayCanvas.drawLine(lineSearchCorners[2], lineSearchCorners[3], lineSearchCorners[4], lineSearchCorners[5], paint);
        overlayCanvas.drawLine(lineSearchCorners[4], lineSearchCorners[5], lineSearchCorners[6], lineSearchCorners[7], paint);
        overlayCanvas.drawLine(lineSearchCorners[6], lineSearchCorners[7], lineSearchCorners[0], lineSearchCorners[1], paint);
    }


    /**
     * The allowed area is the inner 95% of the view, with a 2.5% margin on each side. For a
     * 1000x600 view the margins are 25 and 15 and the upper limits are 975 and 585. Each corner is
     * tested only on its outer sides, taking the points as top-left, top-right, bottom-right and
     * bottom-left.
     */
    public final boolean isOutsideFrame(JSONArray region) throws JSONException {
        float croppedWidth = (float) (cardInfo.getDetectBoxInfo().getViewWidth() * 0.95);
        float croppedHeight = (float) (cardInfo.getDetectBoxInfo().getViewHeight() * 0.95);

        float croppedPaddingWidth = (float) ((cardInfo.getDetectBoxInfo().getViewWidth() * 0.05) / 2);
        float croppedPaddingHeight = (float) ((cardInfo.getDetectBoxInfo().getViewHeight() * 0.05) / 2);

        if (region.getInt(0) < croppedPaddingWidth || region.getInt(1) < croppedPaddingHeight ||
                region.getInt(2) > croppedWidth + croppedPaddingWidth || region.getInt(3) < croppedPaddingHeight ||
                region.getInt(4) > croppedWidth + croppedPaddingWidth || region.getInt(5) > croppedHeight + croppedPaddingHeight ||
                region.getInt(6) < croppedPaddingWidth || region.getInt(7) > croppedHeight + croppedPaddingHeight) {
            return true;
        }
        return false;
    }

    /**
     * Reuses the array when the length matches, and reallocates it otherwise.
     */
    public final void storeRegion(JSONArray region) throws JSONException {
        if (lastRegion == null || lastRegion.length != region.length()) {
            lastRegion = new int[region.length()];
        }
        for (int i = 0; i < region.length(); i++) {
            lastRegion[i] = region.getInt(i);
        }
    }

    /**
     * Each edge gets its own color (red, blue, green, yellow) so the corner order from the line
     * search can be seen on the overlay.
     */
    public final void drawDebugPoints(int[] lineSearchCorners) {
        paint.setColor(Color.RED);
        overlayCanvas.drawLine(lineSearchCorners[0], lineSearchCorners[1], lineSearchCorners[2], lineSearchCorners[3], paint);
        paint.setColor(Color.BLUE);
        overlayCanvas.drawLine(lineSearchCorners[2], lineSearchCorners[3], lineSearchCorners[4], lineSearchCorners[5], paint);
        paint.setColor(Color.GREEN);
        overlayCanvas.drawLine(lineSearchCorners[4], lineSearchCorners[5], lineSearchCorners[6], lineSearchCorners[7], paint);
        paint.setColor(Color.YELLOW);
        overlayCanvas.drawLine(lineSearchCorners[6], lineSearchCorners[7], lineSearchCorners[0], lineSearchCorners[1], paint);
    }


    public final boolean isSecondaryCertificate(String cardType) throws CGException {
        return sdkConfig.getSecondaryCertificates().contains(toCertificateType(cardType));
    }

    /**
     * Starts from sdkConfig's values on every call; applyCertificateType must come after them, or
     * the card-specific detect type and mode would be overwritten.
     */
    public final void applyConfig(String cardType) throws CGException {
        CGCoreConfig config = new CGCoreConfig();
        config.setMode(sdkConfig.getMode());
        config.setDetectType(sdkConfig.getDetectType());
        config.setDetectCore(sdkConfig.getDetectCore());
        config.setAutoDetectThreshold(sdkConfig.getAutoDetectThreshold());
        config.setAutoDetectTwinklingThreshold(sdkConfig.getAutoDetectTwinklingThreshold());
        config.setEnableQualityCheck(sdkConfig.isEnableQualityCheck());
        applyCertificateType(config, cardType);
        DetectLauncher.getRecognitionCore().readConfig(config);
    }

    /**
     * Converts the latest NV21 frame to RGB in cameraPreviewSizeMat, which is allocated lazily as
     * height x width CV_8UC3. It publishes the frame with detect type 101 and result type 0 under
     * the same lock and flag as searchCard.
     */
    @Override
    public void takePicture() {
        synchronized (BaseCardDetector.captureLock) {
            if (!captured) {
                captured = true;
                CGLogger.i("Manual take picture");
                if (cameraPreviewSizeMat == null) {
                    cameraPreviewSizeMat = new Mat(cameraController.getPreviewHeight(), cameraController.getPreviewWidth(), CvType.CV_8UC3);
                    CGLogger.d(TAG, "create  cameraPreviewSizeMat: " + cameraPreviewSizeMat.width() + "," + cameraPreviewSizeMat.height());
                }
                Imgproc.cvtColor(frame, cameraPreviewSizeMat, Imgproc.COLOR_YUV2RGB_NV21, 3);

                CGImage image = new CGImage();
                image.setIndex(0);
                image.setDetectCore(sdkConfig.getDetectCore());
                image.setDetectType(101);
                image.setMode(sdkConfig.getMode());
                Bitmap bitmap = Bitmap.createBitmap(cameraPreviewSizeMat.width(), cameraPreviewSizeMat.height(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(cameraPreviewSizeMat, bitmap);
                image.setDetectBitmap(bitmap);
                // A second bitmap is created from the same Mat so the result page preview and the
                // CGImage detect bitmap are separate Bitmap objects.
                Bitmap originalBitmap = Bitmap.createBitmap(cameraPreviewSizeMat.width(), cameraPreviewSizeMat.height(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(cameraPreviewSizeMat, originalBitmap);
                DetectSecondaryCertificateResultActivity.previewBitmap = originalBitmap;
                result.setType(0);
                result.setResult(new CGImage(image));
                RecognitionEngine.pendingResult = result;
                DetectLauncher.openResultPage(activity);
            }
        }
    }

    /**
     * Pads the stored region by 50 px on each side: width is point 1 x minus point 0 x plus 100,
     * and height is point 3 y minus point 0 y plus 100. Region [100,200,500,210,510,450,90,440]
     * gives box x 50, y 150, width 500, height 340.
     */
    public final void adjustDetectBox() {
        int cardWidth = lastRegion[2] - lastRegion[0] + 100;
        int cardHeight = lastRegion[7] - lastRegion[1] + 100;

        cardInfo.getDetectBoxInfo().setDetectBoxX(lastRegion[0] - 50);
        cardInfo.getDetectBoxInfo().setDetectBoxY(lastRegion[1] - 50);
        cardInfo.getDetectBoxInfo().setDetectBoxWidth(cardWidth);
        cardInfo.getDetectBoxInfo().setDetectBoxHeight(cardHeight);
    }

}
