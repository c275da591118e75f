/*
 * A spinner that offers choices from a JSON array returned by MySave. HashMap(String) builds an
 * ordered map from each entry's "value" to its "key", behind a leading blank choice. init then
 * shows the map's keys as the spinner items. The blank is always first, and the other items follow
 * the array order. The remaining members only hold setting strings, with Must and Tag converting
 * theirs on the way in or out.
 */
package ted.android.fartrustapplication;

import android.content.Context;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FuckingSpinner extends AppCompatSpinner
{
    private String param;
    private String tag;
    private String name;
    private String preset;
    private String dynamic;
    private String trigger;
    private boolean must;
    private LinkedHashMap<String, String> hashMap;
    private final Context context;

    FuckingSpinner(Context context)
    {
        // MODE_DIALOG shows the choices in a dialog rather than a dropdown.
        super(context, android.widget.Spinner.MODE_DIALOG);
        this.context = context;
    }

    void Must(String must)
    {
        // Only an exact "Y" gives true.
        this.must = must.equals("Y");
    }

    boolean Must()
    {
        return must;
    }

    void Tag(String tag)
    {
        this.tag = tag;
    }

    String Tag()
    {
        // Same one-letter mapping: "A" and "L" get names, any other code gives "".
        switch (tag)
        {
            case "A":
                return "Arguments";
            case "L":
                return "LoginInfo";
        }
        return "";
    }

    void Name(String name)
    {
        this.name = name;
    }

    String Name()
    {
        return name;
    }

    void Preset(String preset)
    {
        this.preset = preset;
    }

    String Preset()
    {
        return preset;
    }

    void HashMap(String string)
    {
        hashMap = new LinkedHashMap<>();

        // Puts a blank item first so the spinner opens on an empty choice; an entry whose "value"
        // is "" replaces this mapping but keeps its first place.
        hashMap.put("", "");

        try
        {
            MySave mySave = new MySave(context);
            // If the stored string is not a JSON array, or an entry lacks "value" or "key", the
            // map keeps whatever was added before the failure, and the adapter below shows just
            // that.
            JSONArray array = new JSONArray(mySave.get(string));

            for (int i = 0; i < array.length(); i++)
            {
                JSONObject object = array.getJSONObject(i);
                // The shown text is the map key, so two entries with the same "value" give one
                // item in the first one's place, holding the later one's "key".
                hashMap.put(object.getString("value"), object.getString("key"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        init();
    }

    /**
     * Returns the live map, through which a shown item's text maps back to its stored "key".
     */
    LinkedHashMap<String, String> HashMap()
    {
        return hashMap;
    }

    private void init()
    {
        // A LinkedHashMap yields keys in insertion order, so the items match the JSON array after
        // the blank.
        List<String> spinnerList = new ArrayList<>(hashMap.keySet());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, spinnerList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
    }

    void Param(String param)
    {
        this.param = param;
    }

    String Param()
    {
        return param;
    }

    public void setDynamic(String dynamic)
    {
        this.dynamic = dynamic;
    }

    public String getDynamic()
    {
        return dynamic;
    }

    public void setTrigger(String trigger)
    {
        this.trigger = trigger;
    }

    public String getTrigger()
    {
        return trigger;
    }
}
