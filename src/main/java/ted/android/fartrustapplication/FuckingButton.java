/*
 * Stores a form button row's fields. Setting the name also sets the button's visible text, while
 * code, value, hint and trigger are only kept for callers to read back.
 */
package ted.android.fartrustapplication;

import android.content.Context;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A form button ("B" row): shows its name; Code and Trigger name the function it runs, Value and
 * Hint carry the row's default and hint.
 */
class FuckingButton extends AppCompatButton {

    private String name;
    private String code;
    private String value;
    private String hint;
    private String trigger;

    FuckingButton(Context context) {
        super(context);
    }

    void Name(String str) {
        // Stored and shown together, so Name() matches the label unless setText is called
        // elsewhere.
        name = str;
        setText(str);
    }

    String Name() {
        return name;
    }

    void Code(String str) {
        code = str;
    }

    String Code() {
        return code;
    }

    void Value(String str) {
        value = str;
    }

    String Value() {
        return value;
    }

    void Hint(String str) {
        hint = str;
    }

    String Hint() {
        return hint;
    }

    /**
     * Kept next to code, but nothing here links the two.
     */
    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public String getTrigger() {
        return trigger;
    }
}
