/*
 * One page's settings inside DetectConfig, written by Gson under its field names.
 */
package ted.android.fartrustapplication.config;

/**
 * One detection page of a DetectConfig. Values left unset stay out of the JSON, so the SDK keeps
 * its own.
 */
public class PageConfig {
    /**
     * As a primitive, index is always written, 0 if never set, unlike the nullable mode and title.
     */
    private int index;
    private Integer mode;
    private String detectGuideTitle;

    public PageConfig setIndex(int index) {
        this.index = index;
        return this;
    }

    public PageConfig setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public PageConfig setDetectGuideTitle(String detectGuideTitle) {
        this.detectGuideTitle = detectGuideTitle;
        return this;
    }
}
