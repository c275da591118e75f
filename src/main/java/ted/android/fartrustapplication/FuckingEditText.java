/*
 * Edit field configured by string codes from a server row. Flags such as Must, Zero and Save are
 * true only for "Y", Tag maps "A" and "L" to post section names, Type sets the input mode and
 * hint, and Control hides or locks the field. Hint must be called before Type, because Type is
 * what copies the stored hint into the view.
 */
package ted.android.fartrustapplication;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

class FuckingEditText extends AppCompatEditText {

    private String hint;

    //條件
    private boolean must;
    private String tag;

    //代號
    private String name;

    //欄位
    private String type;
    /**
     * Stored only; nothing here writes it into the field's text.
     */
    private String value;
    private boolean zero;
    private boolean save;
    private String control;
    private String param;
    private String trigger;

    FuckingEditText(Context context) {
        super(context);
    }

    void Length(int len) {
        // A length of 0 leaves the input unlimited. Any other value replaces all existing filters
        // with one length filter.
        if (len != 0) {
            setFilters(new InputFilter[]{new InputFilter.LengthFilter(len)});
        }
    }

    void Hint(String hnt) {
        hint = hnt;
    }

    void Must(String str) {
        // Only the exact string "Y" gives true. "y", "N" or an empty string give false.
        must = str.equals("Y");
    }

    boolean Must() {
        return must;
    }

    void Tag(String str) {
        tag = str;
    }

    String Tag() {
        // Other codes, including an empty tag, map to an empty section name.
        switch (tag) {
            case "A":
                return "Arguments";
            case "L":
                return "LoginInfo";
            default:
                return "";
        }
    }

    void Name(String str) {
        name = str;
    }

    String Name() {
        return name;
    }

    void Type(String str) {
        type = str;
        // Codes other than M, N and P give a plain single-line field. For example, with hint
        // "Name" and type "M", the hint shows as a line break, "Name", then another line break.
        switch (str) {
            case "M":
                //只有 Type = M(多行) 時才會執行
                setSingleLine(false);
                setHint("\n" + hint + "\n");
                break;
            case "N":
                setSingleLine(true);
                setInputType(InputType.TYPE_CLASS_NUMBER);
                setHint(hint);
                break;
            case "P":
                setSingleLine(true);
                setInputType(
                        InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_PASSWORD
                );
                setHint(hint);
                break;
            default:
                setSingleLine(true);
                setHint(hint);
                break;
        }
    }

    String Type() {
        return type;
    }

    void Value(String val) {
        value = val;
    }

    String Value() {
        return value;
    }

    void Zero(String str) {
        zero = str.equals("Y");
    }

    boolean Zero() {
        return zero;
    }

    void Save(String str) {
        save = str.equals("Y");
    }

    boolean Save() {
        return save;
    }

    void Control(String str) {
        control = str;
        // Other codes leave the field visible and enabled.
        switch (str) {
            case "H":
                setVisibility(GONE);
                break;
            case "R":
                setEnabled(false);
                // The text colour is set explicitly so the read-only field shows black text.
                setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                break;
        }
    }

    String Control() {
        return control;
    }

    void Param(String str) {
        param = str;
    }

    String Param() {
        return param;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public String getTrigger() {
        return trigger;
    }
}
