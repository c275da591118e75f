/*
 * Outcome of CGRecognizer.execute: a result string, or an error code with a message.
 */
package com.miterio.cgimagerecognitioncore.control.recognizer;

public interface CGRecognizerCallback {
    void success(String result);

    void error(int errorCode, String errorMsg);
}
