/*
 * Sends a card image to a remote OCR service and passes the service's raw response to a
 * CGRecognizer callback. init stores the base URL from the "url" parameter. execute maps the
 * image's mode and detect type to side and card-type strings. sendRequest then encodes the detect
 * bitmap as Base64 JPEG, packs it into an OCRContent with fixed options and sends it through
 * OcrClient. Every failure reaches the callback as error 25150.
 */
package sdk.image.recognition.recognizer.engine.server;

import android.graphics.Bitmap;
import android.util.Base64;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.control.recognizer.CGRecognizer;
import com.miterio.cgimagerecognitioncore.control.recognizer.CGRecognizerCallback;
import com.miterio.cgimagerecognitioncore.control.recognizer.cg.OCRContent;
import com.miterio.loggercore.CGLogger;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class OcrRecognizer extends CGRecognizer {

    public static final String TAG = "core_a";
    /**
     * Set by init; sendRequest adds a trailing slash when it creates the client.
     */
    public String baseUrl;


    public OcrRecognizer(CGImage image) {
        this.image = image;
    }

    public static String getTag() {
        return TAG;
    }

    public final void recognize(Bitmap bitmap, String cardType, String cardSide, CGRecognizerCallback callback) {
        sendRequest(bitmap, cardType, cardSide, callback);
    }

    public final void sendRequest(Bitmap bitmap, String cardType, String cardSide, CGRecognizerCallback callback) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bitmap is compressed at JPEG quality 100 and Base64-encoded with NO_WRAP, so the
        // encoded image has no line breaks.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        String imgEncode = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);

        try {
            OCRContent ocrContent = new OCRContent();
            ocrContent.setCardType(cardType);
            ocrContent.setCardSide(cardSide);
            ocrContent.setScanDevice("camera");
            ocrContent.setImageType("jpeg");
            ocrContent.setTimeout(30000);
            ocrContent.setImage(imgEncode);
            ocrContent.setAutoRotateDirection(false);
            ocrContent.setValidateFullColor(false);
            ocrContent.setAutoCut(false);
            CGLogger.d(TAG, "OCR content: " + ocrContent.toString());

            // A new OcrClient is created for each request. The outcome arrives asynchronously
            // through this callback, and a null response is reported as error 25150.
            new OcrClient(baseUrl + "/").send(ocrContent, new OcrResponseCallback() {
                @Override
                public void onResponse(String response) {
                    if (response == null) {
                        CGLogger.e(getTag(), "server response is null");
                        callback.error(25150, "server response is null");
                        return;
                    }

                    CGLogger.d(getTag(), "ResponseContent: " + response);
                    callback.success(response);
                }

                @Override
                public void onFailure(Throwable t) {
                    CGLogger.e(t.getMessage());
                    callback.error(25150, t.getMessage());
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while building or sending the request are reported as 25150 with
            // the exception message.
            callback.error(25150, e.getMessage());
        }
    }

    @Override
    public void execute(CGRecognizerCallback callback) {
        int mode = image.getMode();
        String cardSide = "None";
        // Modes other than 0 and 1 send "None" as the side.
        switch (mode) {
            case 0:
                cardSide = "front";
                break;
            case 1:
                cardSide = "back";
                break;
        }

        int detectType = image.getDetectType();
        String cardType = "None";
        // Detect types 7, 8 and any other unlisted value send "None" as the card type.
        switch (detectType) {
            case 1:
                cardType = "IDCard";
                break;
            case 2:
                cardType = "HealthInsuranceCard";
                break;
            case 3:
                cardType = "Passport";
                break;
            case 4:
                cardType = "DrivingLicenseAuto";
                break;
            case 5:
                cardType = "VehicleLicenseMotor";
                break;
            case 6:
                cardType = "VehicleLicenseCar";
                break;
            case 9:
                cardType = "ResidentCertificate";
                break;
        }

        recognize(image.getDetectBitmap(), cardType, cardSide, callback);
    }

    @Override
    public int init(Map<String, Object> param) {
        // A missing url returns 25016 and leaves baseUrl unchanged. A value that is not a String
        // makes the cast throw ClassCastException out of init.
        Object urlO = param.get("url");
        if (urlO == null) {
            errorCode = 25016;
            return errorCode;
        }
        baseUrl = (String) urlO;
        errorCode = 0;
        return errorCode;
    }
}
