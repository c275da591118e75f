/*
 * Collects image-recognition settings through chained setters and serialises them with Gson. The
 * boxed fields stay null until set, and Gson omits null fields by default, so only chosen settings
 * appear.
 */
package ted.android.fartrustapplication.config;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Builds the JSON configuration the image-recognition SDK reads (readConfig), with the SDK's
 * field names. Values left unset stay out.
 */
public class DetectConfig {
    private Integer detectType;
    private Integer detectCore;
    private Integer orientation;
    private Integer detectPageSize;
    private ArrayList<PageConfig> pages;

    public DetectConfig setDetectType(int detectType) {
        this.detectType = detectType;
        return this;
    }

    public DetectConfig setDetectCore(int detectCore) {
        this.detectCore = detectCore;
        return this;
    }

    public DetectConfig setOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    public DetectConfig setDetectPageSize(int detectPageSize) {
        this.detectPageSize = detectPageSize;
        return this;
    }

    public DetectConfig setPages(ArrayList<PageConfig> pages) {
        this.pages = pages;
        return this;
    }

    public String build() {
        // Key names come from the field names, so renaming a field changes the JSON.
        return new Gson().toJson(this);
    }
}
