/*
 * Gson fills the public fields, which start at -999 or null, so a JSON object that omits a key
 * leaves that field reading as unset.
 */
package com.miterio.cgimagerecognitionsdk.model;

/**
 * One page's overrides of SDKConfig, matched by index. -999 and null mean "not set"
 * (ConfigHolder.mergePageConfig).
 */
public class PageConfig {
    public int index = -999;
    public int mode = -999;
    public String detectGuideTitle;

    public int getIndex() {
        return index;
    }

    public int getMode() {
        return mode;
    }

    public String getDetectGuideTitle() {
        return detectGuideTitle;
    }
}
