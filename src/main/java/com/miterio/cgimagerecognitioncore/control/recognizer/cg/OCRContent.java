/*
 * Request body that Gson turns into JSON for the OCR server. Each field's SerializedName gives its
 * JSON key, so renaming a Java field leaves the wire format unchanged. Unset strings stay null,
 * and Gson's default settings leave null fields out of the output. An unset int or boolean is
 * still sent, as 0 or false.
 */
package com.miterio.cgimagerecognitioncore.control.recognizer.cg;

import com.google.gson.annotations.SerializedName;

/**
 * The OCR server's request body.
 */
public class OCRContent {
    @SerializedName("CardType")
    private String cardType;
    @SerializedName("CardSide")
    private String cardSide;
    @SerializedName("ScanDevice")
    private String scanDevice;
    @SerializedName("ImageType")
    private String imageType;
    @SerializedName("Timeout")
    private int timeout;
    @SerializedName("Image")
    private String image;
    @SerializedName("AutoRotateDirection")
    private boolean autoRotateDirection;
    @SerializedName("ValidateFullColor")
    private boolean validateFullColor;
    @SerializedName("AutoCut")
    private boolean autoCut;

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setCardSide(String cardSide) {
        this.cardSide = cardSide;
    }

    public void setScanDevice(String scanDevice) {
        this.scanDevice = scanDevice;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setAutoRotateDirection(boolean autoRotateDirection) {
        this.autoRotateDirection = autoRotateDirection;
    }

    public void setValidateFullColor(boolean validateFullColor) {
        this.validateFullColor = validateFullColor;
    }

    public void setAutoCut(boolean autoCut) {
        this.autoCut = autoCut;
    }

    /**
     * The request without its image, for the log.
     */
    @Override
    public String toString() {
        // The image string is only counted: a 120000-character image logs as "Image=120000 chars"
        // and a null one as "Image=0 chars". The three booleans are not logged.
        return "OCRContent{CardType=" + cardType + ", CardSide=" + cardSide + ", ScanDevice=" + scanDevice
                + ", ImageType=" + imageType + ", Timeout=" + timeout + ", Image=" + (image == null ? 0 : image.length()) + " chars}";
    }
}
