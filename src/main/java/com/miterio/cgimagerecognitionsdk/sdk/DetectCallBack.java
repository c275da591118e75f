/*
 * Receiver for a session's outcome: an array of per-page CGImage results, or an error code with a
 * message.
 */
package com.miterio.cgimagerecognitionsdk.sdk;

import com.miterio.cgimagerecognitioncore.control.CGImage;

/**
 * Receives the end of a capture session: every page's image, or an error code and message.
 */
public interface DetectCallBack {
    void detectResult(CGImage[] images);

    void error(int errorCode, String errorMsg);
}
