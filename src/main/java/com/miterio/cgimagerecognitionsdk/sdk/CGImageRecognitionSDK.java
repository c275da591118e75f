/*
 * Stateless facade: the singleton holds no fields, and both calls go straight to DetectLauncher's
 * static methods. Every holder of the instance therefore drives the same launcher-held session.
 */
package com.miterio.cgimagerecognitionsdk.sdk;

import android.app.Activity;

import detect.sdk.internal.launcher.DetectLauncher;

/**
 * The SDK's entry point: readConfig takes the session's JSON (SDKConfig's fields), startDetect
 * runs the capture session. Both hand on to DetectLauncher, which holds the session.
 */
public class CGImageRecognitionSDK {
    private static final CGImageRecognitionSDK INSTANCE = new CGImageRecognitionSDK();

    public static CGImageRecognitionSDK getInstance() {
        return INSTANCE;
    }

    public void readConfig(String json) {
        // Only forwards the JSON string; parsing happens in DetectLauncher.
        DetectLauncher.loadConfig(json);
    }

    public void startDetect(Activity activity, DetectCallBack callBack) {
        DetectLauncher.startDetect(activity, callBack);
    }
}
