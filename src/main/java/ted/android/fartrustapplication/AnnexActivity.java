/*
 * Loads a form definition with a first FTWS011B call, builds its views, and copies case values
 * into hidden fields whose title matches. It then sends the form's values to the case's url and
 * lists each returned attachment as a name and an image. The two calls are chained: the second
 * starts only inside the first's callback, once the form exists. AnnounceActivity shares the
 * static helpers form and set to build the same request and lay out the same kind of form.
 */
package ted.android.fartrustapplication;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A case's attachments (extras url, code, title, data): the form of function code, its hidden
 * fields filled from the case's title/data pairs, sent to url, whose 附件清單 rows (name and image
 * url) are listed.
 */
public class AnnexActivity extends AppCompatActivity {
    /**
     * The activity itself, passed as the context to tasks, tools and Glide.
     */
    private final AppCompatActivity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_annex);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        ((AppCompatTextView) findViewById(R.id.mid)).setText(R.string.annex);
        Bundle bundle = getIntent().getExtras();
        // Without extras, the page keeps only its header and back button, and no request is made.
        if (bundle == null)
            return;
        String url = bundle.getString("url");
        // titleS and dataS are parallel lists: a title's index in titleS picks its value in dataS.
        ArrayList<String> titleS = bundle.getStringArrayList("title");
        ArrayList<String> dataS = bundle.getStringArrayList("data");
        try {
            new ApiTask(activity, "FTWS011B", form(bundle.getString("code")), data -> {
                // The reply's DataTable.Row array describes the form, and FuckingTool.init turns
                // it into views in that order.
                ArrayList<View> array = FuckingTool.init(activity, data.getJSONObject("DataTable").getJSONArray("Row"));
                for (View view : array) {
                    // Only edit fields are filled, and only when both lists came in the extras.
                    if (view instanceof FuckingEditText && titleS != null && dataS != null) {
                        FuckingEditText editText = (FuckingEditText) view;
                        // The match uses the field's Value, which must equal a title exactly and
                        // also contain the hidden marker. For example, with titles [A, B] and data
                        // [1, 2], a hidden field whose Value is B gets 2. A field with no match (j
                        // is -1) or an index past the end of dataS is left alone.
                        int j = titleS.indexOf(editText.Value());
                        if (editText.Value().contains(getString(R.string.hidden)) && j >= 0 && j < dataS.size())
                            editText.setText(dataS.get(j));
                    }
                }
                // Runs inside the first reply's callback, so url receives the values only after
                // the hidden fields are filled; show builds the list from this second reply.
                new ApiTask(activity, url, FuckingTool.getValue(activity, array), this::show).start();
            }).start();
        } catch (JSONException e) {
            // A JSONException from building the request is only logged, and the page stays empty.
            e.printStackTrace();
        }
    }

    private void show(JSONObject data) throws JSONException {
        JSONObject list = data.getJSONObject("附件清單");
        // Row is an array when there are several attachments but may be a single object. Wrapping
        // that one object lets both cases share the loop. If Row is neither, getJSONObject throws
        // JSONException to the caller.
        JSONArray rows = list.optJSONArray("Row");
        if (rows == null)
            rows = new JSONArray().put(list.getJSONObject("Row"));
        LinearLayout layout = findViewById(R.id.layout);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Inflated against layout without attaching (false), so the layout params fit layout
            // and addView attaches the item exactly once.
            View item = getLayoutInflater().inflate(R.layout.item_image, layout, false);
            ((AppCompatTextView) item.findViewById(R.id.textView)).setText(row.optString("附件名稱"));
            // optString gives an empty string for a missing key, so a row without a name or url
            // still gets an item.
            Glide.with(activity).load(row.optString("附件url")).into((AppCompatImageView) item.findViewById(R.id.imageView));
            layout.addView(item);
        }
    }

    /**
     * The FTWS011B request for the form of function code.
     */
    static HashMap<String, String> form(String code) throws JSONException {
        // LoginInfo and Arguments are each built as a JSON object, then stored as a string, not an
        // object, under its own key in the returned map.
        JSONObject login = new JSONObject();
        login.put("程式代碼", "YOUR_APP_ID");
        login.put("免驗證通行碼", "YOUR_PASSCODE");
        JSONObject args = new JSONObject();
        args.put("APP代碼", "YOUR_APP_ID");
        args.put("自定功能代碼", code);
        HashMap<String, String> map = new HashMap<>();
        map.put("LoginInfo", login.toString());
        map.put("Arguments", args.toString());
        return map;
    }

    /**
     * Stacks the form's views in layout between its start and end guides, then button below them.
     */
    static void set(AppCompatActivity activity, ConstraintLayout layout, ArrayList<View> array, View button) {
        for (int i = 0; i < array.size(); i++) {
            // Width 0 with both start and end constraints makes the view stretch from the start
            // guide to the end guide.
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            params.startToStart = R.id.start;
            params.endToEnd = R.id.end;
            // Text views get a top margin of 16, other views 8, converted through MyTool.density.
            params.topMargin = MyTool.density(activity, array.get(i) instanceof AppCompatTextView ? 16 : 8);
            // The first view hangs from the layout's top and each later one from the bottom of the
            // one before, so every view needs its own id.
            if (i == 0)
                params.topToTop = R.id.layout;
            else
                params.topToBottom = array.get(i - 1).getId();
            if (array.get(i) instanceof FuckingEditText) {
                FuckingEditText editText = (FuckingEditText) array.get(i);
                // Enabled fields get the stroked background; disabled ones get the disabled
                // background.
                editText.setBackground(ContextCompat.getDrawable(activity, editText.isEnabled() ? R.drawable.sub_stroke_round : R.drawable.disable_back));
                // For a "P" field, the view from addVisible is added to layout just before the
                // field itself.
                if (TextUtils.equals(editText.Type(), "P"))
                    layout.addView(FuckingTool.addVisible(activity, editText));
            }
            array.get(i).setLayoutParams(params);
            layout.addView(array.get(i));
        }
        // With no views, the button keeps the constraints it already has.
        if (!array.isEmpty()) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) button.getLayoutParams();
            params.topToBottom = array.get(array.size() - 1).getId();
            // topToTop is unset so the button follows only the last view's bottom instead of two
            // conflicting top constraints.
            params.topToTop = ConstraintLayout.LayoutParams.UNSET;
            button.setLayoutParams(params);
        }
    }
}
