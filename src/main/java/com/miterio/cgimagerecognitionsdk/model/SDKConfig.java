/*
 * Session settings filled by Gson, which keeps the initial values here for any key the JSON omits.
 * A config of {} gives orientation 1, detect type 1, core 1, threshold 40, detectPageSize 1 and
 * the five-entry secondaryCertificates list. The copy constructor copies values but shares the
 * pages and secondaryCertificates lists, so changing a copy's list changes the original's list
 * too.
 */
package com.miterio.cgimagerecognitionsdk.model;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The session's settings, read from JSON by DetectLauncher.loadConfig; the field names are the
 * JSON keys. Orientation 1 is a landscape page, 0 a portrait one. autoDetectThreshold is the
 * largest corner distance, in frame pixels, that counts as aligned; 0 leaves the manual shutter
 * alone.
 */
public class SDKConfig {
    public int orientation = 1;
    public int detectType = 1;
    public int detectCore = 1;
    public int mode = 0;
    /**
     * A positive value makes DetectActivity use the auto-capturing FrameProcessor; 0 or a negative
     * value falls back to the manual-capture processor.
     */
    public int autoDetectThreshold = 40;
    public int autoDetectTwinklingThreshold = 0;
    public boolean enableQualityCheck = false;
    public boolean saveImage = false;
    public int detectPageSize = 1;
    public ArrayList<PageConfig> pages;
    /**
     * Each instance starts with its own new list, and JSON that sets this key replaces the list
     * outright; only the copy constructor makes two instances share one.
     */
    public ArrayList<Integer> secondaryCertificates = new ArrayList<>(Arrays.asList(1, 2, 4, 5, 6));
    public String detectGuideTitle;
    public String editPageGuideTitle;
    public String detectPreviewGuideHint;

    public SDKConfig() {
    }

    public SDKConfig(SDKConfig c) {
        orientation = c.orientation;
        detectType = c.detectType;
        detectCore = c.detectCore;
        mode = c.mode;
        autoDetectThreshold = c.autoDetectThreshold;
        autoDetectTwinklingThreshold = c.autoDetectTwinklingThreshold;
        enableQualityCheck = c.enableQualityCheck;
        saveImage = c.saveImage;
        detectPageSize = c.detectPageSize;
        pages = c.pages;
        secondaryCertificates = c.secondaryCertificates;
        detectGuideTitle = c.detectGuideTitle;
        editPageGuideTitle = c.editPageGuideTitle;
        detectPreviewGuideHint = c.detectPreviewGuideHint;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getDetectType() {
        return detectType;
    }

    public int getDetectCore() {
        return detectCore;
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

    public int getAutoDetectTwinklingThreshold() {
        return autoDetectTwinklingThreshold;
    }

    public boolean isEnableQualityCheck() {
        return enableQualityCheck;
    }

    public boolean isSaveImage() {
        return saveImage;
    }

    public int getDetectPageSize() {
        return detectPageSize;
    }

    public ArrayList<PageConfig> getPages() {
        return pages;
    }

    public ArrayList<Integer> getSecondaryCertificates() {
        return secondaryCertificates;
    }

    public String getDetectGuideTitle() {
        return detectGuideTitle;
    }

    public void setDetectGuideTitle(String detectGuideTitle) {
        this.detectGuideTitle = detectGuideTitle;
    }

    public String getEditPageGuideTitle() {
        return editPageGuideTitle;
    }

    public String getDetectPreviewGuideHint() {
        return detectPreviewGuideHint;
    }

    @Override
    public String toString() {
        // Builds a new Gson on each call and writes the same keys the JSON input uses; with Gson's
        // default settings, null fields such as unset titles or pages are left out.
        return new Gson().toJson(this);
    }
}
