/*
 * Plain holder of one OCR field, with both members public and mutable.
 */
package sdk.image.recognition.recognizer.engine.local;

/**
 * One field the OCR engine read: its type code and its text.
 */
public class RecognitionField {
    public int type;
    public String content;
}
