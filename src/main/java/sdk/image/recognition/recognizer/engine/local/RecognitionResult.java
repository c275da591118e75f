/*
 * OCR result as an ordered list of fields, empty but not null at construction.
 */
package sdk.image.recognition.recognizer.engine.local;

import java.util.ArrayList;
import java.util.List;

public class RecognitionResult {
    public List<RecognitionField> fields = new ArrayList<>();
}
