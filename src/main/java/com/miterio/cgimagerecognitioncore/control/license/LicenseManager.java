/*
 * Answers whether edge detection may run for a given detect type and core;
 * CGImageRecognitionCore.init builds one and hands it to both detectors it creates.
 */
package com.miterio.cgimagerecognitioncore.control.license;

import android.app.Activity;

/**
 * The image core's licence check. Edge detection for a detect type and core is permitted only by
 * a licence that the maker signs; this project holds none and makes none, so every check
 * refuses.
 */
public class LicenseManager {

    public LicenseManager(Activity activity) {
    }

    public boolean isCoreAllowForEdgeDetect(int detectType, int detectCore) {
        return false;
    }
}
