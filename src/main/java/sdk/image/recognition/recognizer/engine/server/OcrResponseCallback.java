/*
 * Receives an OCR request's outcome: either the response text or the failure that ended the
 * request.
 */
package sdk.image.recognition.recognizer.engine.server;

public interface OcrResponseCallback {
    void onResponse(String response);

    void onFailure(Throwable t);
}
