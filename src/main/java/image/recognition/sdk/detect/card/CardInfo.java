/*
 * Read-only view of the card fields a CardResult carries; the member names match CardResult's, so
 * the same JSON fills either class, minus the image.
 */
package image.recognition.sdk.detect.card;

import com.miterio.cgimagerecognitioncore.model.DetectBox;

/**
 * A secondary certificate's card fields, read from a CardResult's JSON.
 */
public class CardInfo {
    public int cardIndex;
    public int cardType;
    /**
     * Box the card was searched in, as recorded in the capture.
     */
    public DetectBox detectBoxInfo;
    public boolean displayImageCorner;
    public double cornerRatio;
    public int[] cornerPoint;

    public int getCardIndex() {
        return cardIndex;
    }

    public int getCardType() {
        return cardType;
    }

    public DetectBox getDetectBoxInfo() {
        return detectBoxInfo;
    }

    public boolean getDisplayImageCorner() {
        return displayImageCorner;
    }

    public double getCornerRatio() {
        return cornerRatio;
    }

    public int[] getCornerPoint() {
        return cornerPoint;
    }
}
