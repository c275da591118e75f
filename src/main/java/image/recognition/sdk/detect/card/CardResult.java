/*
 * Mutable record filled step by step while a card is captured, then handed on as a whole, for
 * example through RecognitionEngine.pendingResult. BaseCardDetector sets detectBoxInfo to the full
 * frame on the first preview frame, and the other setters fill in the rest.
 */
package image.recognition.sdk.detect.card;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.model.DetectBox;

/**
 * A secondary certificate's capture: how it was made (1 automatic, 0 shutter), the image and the
 * card fields (CardInfo's JSON names; the image is left out of the JSON).
 */
public class CardResult {
    public int type;
    /**
     * transient also keeps the image out of Java serialization, not only out of JSON.
     */
    public transient CGImage result;
    public int cardIndex;
    public int cardType;
    public DetectBox detectBoxInfo;
    public boolean displayImageCorner;
    public double cornerRatio;
    /**
     * Stored by reference, so a caller that changes the array after setCornerPoint changes this
     * result too.
     */
    public int[] cornerPoint;

    public void setType(int type) {
        this.type = type;
    }

    public CGImage getResult() {
        return result;
    }

    public void setResult(CGImage result) {
        this.result = result;
    }

    public void setCardIndex(int cardIndex) {
        this.cardIndex = cardIndex;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public void setDetectBoxInfo(DetectBox detectBoxInfo) {
        this.detectBoxInfo = detectBoxInfo;
    }

    public void setDisplayImageCorner(boolean displayImageCorner) {
        this.displayImageCorner = displayImageCorner;
    }

    public void setCornerRatio(double cornerRatio) {
        this.cornerRatio = cornerRatio;
    }

    public void setCornerPoint(int[] cornerPoint) {
        this.cornerPoint = cornerPoint;
    }
}
