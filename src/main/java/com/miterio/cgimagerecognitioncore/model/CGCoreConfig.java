/*
 * Plain holder of the core's per-page numbers. CGImageRecognitionCore keeps one in its config
 * field, and readConfig replaces it as a whole. search reads only detectType from it to pick a
 * detector, then passes the whole object to that detector. All fields start at 0 or false, so a
 * core given no config searches with detect type 0, which goes to the border detector.
 */
package com.miterio.cgimagerecognitioncore.model;

/**
 * What the core needs of a page's settings (built from SDKConfig by DetectLauncher and by the
 * secondary-certificate detector).
 */
public class CGCoreConfig {
    private int detectCore;
    private int detectType;
    private int mode;
    private int autoDetectThreshold;
    private int autoDetectTwinklingThreshold;
    private boolean enableQualityCheck;

    public int getDetectCore() {
        return detectCore;
    }

    public void setDetectCore(int detectCore) {
        this.detectCore = detectCore;
    }

    public int getDetectType() {
        return detectType;
    }

    public void setDetectType(int detectType) {
        this.detectType = detectType;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getAutoDetectThreshold() {
        return autoDetectThreshold;
    }

    public void setAutoDetectThreshold(int autoDetectThreshold) {
        this.autoDetectThreshold = autoDetectThreshold;
    }

    public void setAutoDetectTwinklingThreshold(int autoDetectTwinklingThreshold) {
        this.autoDetectTwinklingThreshold = autoDetectTwinklingThreshold;
    }

    public void setEnableQualityCheck(boolean enableQualityCheck) {
        this.enableQualityCheck = enableQualityCheck;
    }
}
