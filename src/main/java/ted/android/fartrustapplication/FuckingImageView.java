/*
 * Container for an image form field. It stores the row's required flag, block code, name, type and
 * parameter, plus the file chosen for the field, for other code to read back.
 */
package ted.android.fartrustapplication;

import android.content.Context;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.File;

/**
 * An image field ("P"/"SP" row) holding the inflated image layout and the chosen file.
 */
class FuckingImageView extends ConstraintLayout {

    private boolean must;
    private String tag;
    private String name;
    private String type;
    private String param;
    private File file;

    FuckingImageView(Context context) {
        super(context);
    }

    void Must(String str) {
        // Only exactly "Y" marks the field as required; the argument must not be null, or equals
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
        // Returns the block name, such as Arguments, not the raw code.
        return FuckingTextView.block(tag);
    }

    void Name(String str) {
        name = str;
    }

    String Name() {
        return name;
    }

    void Type(String str) {
        type = str;
    }

    String Type() {
        return type;
    }

    void Param(String str) {
        param = str;
    }

    String Param() {
        return param;
    }

    void File(File file) {
        // Null until a file is chosen and set.
        this.file = file;
    }

    File File() {
        return file;
    }
}
