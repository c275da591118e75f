/*
 * Shows the result of a finished transaction as a list of title/content pairs. onCreate reads a
 * map of JSON strings from the intent, and get() then requests field rows for the function code
 * stored in MySave. The callback turns those rows into views, and set() fills hidden fields from
 * that map, validates them and posts them to the stored "函式url". Each key of the reply's Row
 * object fills titleS and its value fills contentS, and MyAdapter shows the two lists. Closing, or
 * pressing back, finishes with RESULT_OK.
 */
package ted.android.fartrustapplication;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuccessActivity extends AppCompatActivity {
    /**
     * Holds this so lambdas and the inner adapter have a context to pass to helpers.
     */
    private final AppCompatActivity activity = this;
    private MySave save;
    private JSONObject config;
    /**
     * titleS and contentS are parallel lists: entry i of one pairs with entry i of the other, and
     * the adapter's count is taken from titleS.
     */
    private final ArrayList<String> titleS = new ArrayList<>();
    private final ArrayList<String> contentS = new ArrayList<>();
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    /**
     * Replaced in get()'s callback with the views built from the rows; set() reads it afterwards.
     */
    private ArrayList<View> array = new ArrayList<>();
    /**
     * Starts empty, so when the intent has no extras set() finds nothing to copy into hidden
     * fields.
     */
    private HashMap<String, String> hashMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so it comes ahead of layout inflation.
        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_success);
        // Must follow setContentView: it finds recyclerView and the close button in the inflated
        // layout.
        ButterKnife.bind(activity);
        save = new MySave(activity);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            //noinspection unchecked
            hashMap = (HashMap<String, String>) extras.getSerializable("hashMap");
        }

        // A JSONException while building the first request is only printed, so no request is sent
        // and the list stays empty.
        try {
            get();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void get() throws JSONException {
        // The stored value must be a JSON object with "自定功能代碼" here and "函式url" later in set().
        config = new JSONObject(save.get("分期通交易完成資訊"));
        JSONObject loginInfo = new JSONObject();
        loginInfo.put("程式代碼", "APP_CODE_PLACEHOLDER");
        loginInfo.put("免驗證通行碼", save.getToken());
        JSONObject arguments = new JSONObject();
        arguments.put("APP代碼", "APP_CODE_PLACEHOLDER");
        arguments.put("自定功能代碼", config.getString("自定功能代碼"));

        // Both objects go out as JSON text under the keys LoginInfo and Arguments.
        HashMap<String, String> map = new HashMap<>();
        map.put("LoginInfo", loginInfo.toString());
        map.put("Arguments", arguments.toString());
        new ApiTask(activity, "FTWS011B", map, result -> {
            try {
                JSONArray rows = result.getJSONObject("DataTable").getJSONArray("Row");
                // set() runs only when the rows parse; a JSONException here skips both the filling
                // and the second request, and the unknown-error message is shown.
                array = new ArrayList<>(FuckingTool.init(activity, rows));
                set();
            } catch (JSONException e) {
                // Reached when the reply lacks DataTable.Row as an array, or when set() throws.
                e.printStackTrace();
                MyTool.showDialog(activity, R.string.unknown_error, true, null);
            }
        }).start();
    }

    /**
     * For each FuckingEditText whose Value() contains the hidden string, it takes the text from
     * the first map entry whose JSON holds a key equal to Name(). For example, the entry
     * {"id":"A1"} with Name() "id" sets the text to "A1". HashMap order is unspecified, so when
     * several entries hold the name, which one wins is not fixed. An entry that is not valid JSON
     * throws out to get()'s catch.
     */
    private void set() throws JSONException {
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i) instanceof FuckingEditText) {
                FuckingEditText edt = (FuckingEditText) array.get(i);
                if (edt.Value().contains(getString(R.string.hidden))) {
                    for (String key : hashMap.keySet()) {
                        String value = hashMap.get(key);
                        if (value != null) {
                            JSONObject json = new JSONObject(value);
                            if (json.has(edt.Name())) {
                                edt.setText(json.getString(edt.Name()));
                                break;
                            }
                        }
                    }
                }
            }
        }
        // A true result stops here: no second request is sent and the list stays empty.
        if (FuckingTool.checkValue(activity, array))
            return;

        //noinspection unchecked
        HashMap<String, String> data = new HashMap<>(FuckingTool.getValue(activity, array));
        // The endpoint is read from the config, and the request body is the map of field values.
        new ApiTask(activity, config.getString("函式url"), data, result -> {
            // Expects 分期通交易內容.Row as a single object. Each key becomes a title and its string
            // value the matching content, in the order the key iterator yields them.
            JSONObject row = result.getJSONObject("分期通交易內容").getJSONObject("Row");
            Iterator<String> it = row.keys();
            while (it.hasNext()) {
                String key = it.next();
                titleS.add(key);
                contentS.add(row.getString(key));
            }
            // The adapter is attached only after both lists are filled, so it is never bound to
            // partial data.
            setRecyclerView();
        }).start();
    }

    private void setRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new MyAdapter());
    }

    @OnClick(R.id.close)
    void close() {
        // Same result as the back key, so the caller sees RESULT_OK either way.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with RESULT_OK and consumes nothing. Other keys fall through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A non-static inner class, so it reads the activity's titleS and contentS directly.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with the parent for layout params, but does not attach, because the
            // RecyclerView adds the row itself.
            View view = LayoutInflater.from(activity)
                    .inflate(R.layout.item_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Every position is below titleS.size(), and contentS has the same length because
            // set() adds to both together.
            holder.title.setText(titleS.get(position));
            holder.content.setText(contentS.get(position));
        }

        @Override
        public int getItemCount() {
            return titleS.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.title)
            AppCompatTextView title;
            @BindView(R.id.content)
            AppCompatTextView content;

            ViewHolder(View itemView) {
                super(itemView);
                // Binds title and content within this row's view, not the activity.
                ButterKnife.bind(this, itemView);
            }
        }
    }
}
