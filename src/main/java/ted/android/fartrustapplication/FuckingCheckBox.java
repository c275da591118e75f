/*
 * Form check box that keeps its row's name and raw 所屬Tag code. Tag() turns the code into a request
 * block name through FuckingTextView.block.
 */
package ted.android.fartrustapplication;

import android.content.Context;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * A form check box ("K" row), sent as "Y" or "N" under its name.
 */
class FuckingCheckBox extends AppCompatCheckBox {

    private String tag;
    private String name;

    FuckingCheckBox(Context context) {
        super(context);
    }

    void Tag(String str) {
        tag = str;
    }

    String Tag() {
        // The raw code is kept as set, and the conversion runs on every read.
        return FuckingTextView.block(tag);
    }

    void Name(String str) {
        name = str;
    }

    String Name() {
        return name;
    }
}
