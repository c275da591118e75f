/*
 * Base for recognizers. image and errorCode are public fields that a caller or subclass may read
 * and set directly; the two abstract methods carry the whole workflow.
 */
package com.miterio.cgimagerecognitioncore.control.recognizer;

import com.miterio.cgimagerecognitioncore.control.CGImage;

import java.util.Map;

/**
 * A recognizer of one captured image: init with its parameters (0 when ready, else an error
 * code), then execute, which answers through the callback.
 */
public abstract class CGRecognizer {
    public CGImage image;
    public int errorCode;

    public abstract int init(Map<String, Object> param);

    public abstract void execute(CGRecognizerCallback callback);
}
