/*
 * Shows a form defined by the server for the function whose JSON config is stored under "修改密碼".
 * get() reads that config into object and fetches the rows. set() stacks the resulting views from
 * the top of the layout and moves the ok button under the last one. ok() validates and posts the
 * values to the config's url, saves the edit texts flagged for saving, then closes.
 */
package ted.android.fartrustapplication;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends AppCompatActivity {
    private final AppCompatActivity activity = this;
    @BindView(R.id.layout)
    ConstraintLayout layout;
    @BindView(R.id.ok)
    AppCompatButton ok;
    /**
     * Views built from the fetched rows, in display order. set() lays them out, and ok()
     * validates, posts and saves them.
     */
    private ArrayList<View> array = new ArrayList<>();
    private MySave save;
    /**
     * The stored config, set in get() and read for the button label in set() and for the url in
     * ok().
     */
    private JSONObject object;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_password);
        ButterKnife.bind(activity);
        save = new MySave(activity);
        // If the stored config is not valid JSON, no request is sent and the form stays empty.
        try {
            get();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void get() throws JSONException {
        object = new JSONObject(save.get("修改密碼"));
        HashMap<String, String> map = new HashMap<>();
        JSONObject login = new JSONObject();
        login.put("程式代碼", "YOUR_APP_ID");
        login.put("免驗證通行碼", "YOUR_PASSCODE");
        JSONObject args = new JSONObject();
        args.put("APP代碼", "YOUR_APP_ID");
        // Only the config's function code is sent. Unlike OtpActivity, no account goes with it.
        args.put("自定功能代碼", object.getString("自定功能代碼"));
        map.put("LoginInfo", login.toString());
        map.put("Arguments", args.toString());
        new ApiTask(activity,
                "FTWS011B",
                map,
                response -> {
                    try {
                        JSONArray json = response.getJSONObject("DataTable").getJSONArray("Row");
                        array = new ArrayList<>(FuckingTool.init(activity, json));
                        set();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }).start();
    }

    private void set() throws JSONException {
        for (int i = 0; i < array.size(); i++) {
            ConstraintLayout.LayoutParams params =
                    new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            params.startToStart = R.id.start;
            params.endToEnd = R.id.end;
            params.topMargin = MyTool.density(activity, 8);
            if (i == 0) {
                // The first view is pinned to the top of the layout itself.
                params.topToTop = R.id.layout;
            } else {
                params.topToBottom = array.get(i - 1).getId();
            }
            //EditText
            if (array.get(i) instanceof FuckingEditText) {
                FuckingEditText editText = (FuckingEditText) array.get(i);
                if (editText.isEnabled())
                    editText.setBackground(ContextCompat.getDrawable(activity, R.drawable.sub_stroke_round));
                else
                    editText.setBackground(ContextCompat.getDrawable(activity, R.drawable.disable_back));
                // For type "P", FuckingTool.addVisible adds an extra view before the edit text is
                // added.
                if (editText.Type().equals("P")) {
                    layout.addView(FuckingTool.addVisible(activity, editText));
                }
            } else {
                // Text views get a 16 gap instead of the default 8.
                if (array.get(i) instanceof AppCompatTextView) {
                    params.topMargin = MyTool.density(activity, 16);
                }
            }
            array.get(i).setLayoutParams(params);
            layout.addView(array.get(i));
        }
        ConstraintLayout.LayoutParams params =
                (ConstraintLayout.LayoutParams) ok.getLayoutParams();
        // The ok button is moved under the last dynamic view, so it follows the form whatever its
        // length.
        params.topToBottom = array.get(array.size() - 1).getId();
        params.topMargin = MyTool.density(activity, 16);
        ok.setLayoutParams(params);
        // The button keeps its layout label unless the config gives a non-empty "執行按鈕名稱".
        if (!TextUtils.isEmpty(object.getString("執行按鈕名稱")))
            ok.setText(object.getString("執行按鈕名稱"));
    }

    @OnClick(R.id.ok)
    void ok() {
        // A true result from FuckingTool.checkValue stops here, with nothing sent.
        if (FuckingTool.checkValue(activity, array)) return;
        try {
            HashMap<String, String> map = FuckingTool.getValue(activity, array);
            new ApiTask(activity,
                    object.getString("函式url"),
                    map,
                    result -> {
                        for (int i = 0; i < array.size(); i++) {
                            if (array.get(i) instanceof FuckingEditText) {
                                FuckingEditText editText = (FuckingEditText) array.get(i);
                                // After a successful post, each edit text whose Save() is true
                                // stores its current text in MySave under its Value() key.
                                if (editText.Save()) {
                                    save.set(editText.Value(), MyTool.getText(editText));
                                }
                            }
                        }
                        finish();
                    }).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.back)
    void back() {
        finish();
    }
}
