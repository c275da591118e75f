/*
 * Form switch that keeps its row's block code, label name, tab name and function code. Setting the
 * name also sets the visible label, and Tag() gives the block name through FuckingTextView.block.
 */
package ted.android.fartrustapplication;

import android.content.Context;

import androidx.appcompat.widget.SwitchCompat;

/**
 * A form switch ("SWT" row): labelled by its name, sent as "1" or "0" under its tab name; Code
 * names the function run when it changes.
 */
class FuckingSwitch extends SwitchCompat {

    private String tag;
    private String name;
    private String tabName;
    private String code;

    FuckingSwitch(Context context) {
        super(context);
    }

    void Tag(String str) {
        tag = str;
    }

    String Tag() {
        return FuckingTextView.block(tag);
    }

    void Name(String str) {
        name = str;
        // The label and the stored name are set together.
        setText(str);
    }

    String Name() {
        return name;
    }

    /**
     * Kept apart from the label name, so the value can go under a different key.
     */
    void setTabName(String tabName) {
        this.tabName = tabName;
    }

    String getTabName() {
        return tabName;
    }

    void setCode(String code) {
        this.code = code;
    }

    String getCode() {
        return code;
    }
}
