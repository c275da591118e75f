/*
 * Horizontal radio group whose options come from a JSON array that MySave stores under a given
 * key. Each array item's "value" becomes both a map key and a button label, and its "key" becomes
 * the map value. The map is read back through HashMap(). Tag, Must and Name work the same way as
 * in FuckingEditText.
 */
package ted.android.fartrustapplication;

import android.content.Context;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuckingRadioGroup extends RadioGroup {

    private final Context context;

    private String name;
    private String preset;
    private boolean must;
    private String tag;
    private String param;
    private String trigger;

    /**
     * Maps option label to option key. Insertion order sets button order. A repeated label
     * overwrites the earlier key and keeps the earlier position, so it gives one button.
     */
    private final LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();

    public FuckingRadioGroup(Context context) {
        super(context);
        this.context = context;
    }

    void Must(String str) {
        must = str.equals("Y");
    }

    boolean Must() {
        return must;
    }

    void Tag(String str) {
        tag = str;
    }

    String Tag() {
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

    void Preset(String str) {
        preset = str;
    }

    String Preset() {
        return preset;
    }

    void HashMap(String string) {
        try {
            MySave save = new MySave(context);
            // A missing or malformed stored array, or an item without "value" or "key", jumps to
            // the catch. Any entries already put stay in the map, but no buttons are added.
            JSONArray array = new JSONArray(save.get(string));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                hashMap.put(item.getString("value"), item.getString("key"));
            }
            // Each call appends one button per map entry, including entries from earlier calls.
            init();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    LinkedHashMap<String, String> HashMap() {
        return hashMap;
    }

    private void init() {
        setOrientation(RadioGroup.HORIZONTAL);
        for (String key : hashMap.keySet()) {
            AppCompatRadioButton radioButton = new AppCompatRadioButton(context);
            // The button shows the label text. The matching key is looked up in the map by that
            // label.
            radioButton.setText(key);
            addView(radioButton);
        }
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
