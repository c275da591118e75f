/*
 * Read-only form field storing its row's required flag, block code, name and parameter. The hint
 * goes straight to the view. The block code becomes a request block name on read, through a static
 * helper that the other form views share.
 */
package ted.android.fartrustapplication;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A read-only form field ("S" row) filled by scanning; its text is sent under its name.
 */
class FuckingTextView extends AppCompatTextView {

    private boolean must;
    private String tag;
    private String name;
    private String param;

    FuckingTextView(Context context) {
        super(context);
    }

    /**
     * Not stored: the hint lives only in the view.
     */
    void Hint(String str) {
        setHint(str);
    }

    void Must(String str) {
        // Only exactly "Y" makes the field required; the argument must not be null, or equals
        // throws.
        must = str.equals("Y");
    }

    boolean Must() {
        return must;
    }

    void Tag(String str) {
        tag = str;
    }

    String Tag() {
        return block(tag);
    }

    /**
     * The request block a 所屬Tag code names: A → Arguments, L → LoginInfo, else "".
     */
    static String block(String tag) {
        // The constant is on the left of equals, so a null tag gives an empty name instead of
        // throwing. The match is case-sensitive: block("L") gives LoginInfo, but block("a") gives
        // an empty string.
        if ("A".equals(tag))
            return "Arguments";
        if ("L".equals(tag))
            return "LoginInfo";
        return "";
    }

    void Name(String str) {
        name = str;
    }

    String Name() {
        return name;
    }

    void Param(String str) {
        param = str;
    }

    String Param() {
        return param;
    }
}
