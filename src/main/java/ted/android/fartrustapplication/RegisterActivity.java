/*
 * Builds a registration form at runtime from server data and submits it. onCreate loads a stored
 * JSON config through MySave, and get() sends request FTWS011B. Its response rows become views
 * through FuckingTool.init, which set() then stacks in the ConstraintLayout. Tapping register
 * validates and collects those same views, posts them to the URL named in the config, stores
 * flagged fields locally and opens BlankActivity with the returned CALL URL. The back button and
 * the back key both return to LoginActivity and finish this screen.
 */
package ted.android.fartrustapplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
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
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Alias for this screen, used as the Context in every helper call below.
     */
    private final AppCompatActivity activity = RegisterActivity.this;
    // View區
    @BindView(R.id.layout)
    ConstraintLayout layout;
    @BindView(R.id.register)
    AppCompatButton register;

    // 其他區
    private JSONObject object;
    private MySave save;
    /**
     * Generated form views in display order. The list starts empty, so a tap on register before
     * the rows arrive validates and sends an empty list; the response callback replaces the list.
     */
    private ArrayList<View> array = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_register);
        // Binding has to follow setContentView, because ButterKnife looks the views up in the
        // inflated content and layout and register would otherwise stay null.
        ButterKnife.bind(activity);
        save = new MySave(activity);
        // A JSONException is only printed, which leaves the form without fields.
        try {
            get();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * getString throws when the config lacks a key, which aborts get() before any request is sent.
     */
    private void get() throws JSONException {
        // 配置檔案
        object = new JSONObject(save.get("\u65b0\u8a3b\u518a"));
        register.setText(object.getString("\u57f7\u884c\u6309\u9215\u540d\u7a31"));

        // The request body is two entries, and each holds a serialized JSON object.
        HashMap<String,String> hashMap=new HashMap<>();
        // LoginInfo
        JSONObject loginInfo=new JSONObject();
        loginInfo.put("\u7a0b\u5f0f\u4ee3\u78bc","FTAPP014");
        loginInfo.put("\u514d\u9a57\u8b49\u901a\u884c\u78bc","YOUR_PASSCODE");

        // Arguments
        JSONObject arguments=new JSONObject();
        arguments.put("APP\u4ee3\u78bc","FTAPP014");
        arguments.put("\u81ea\u5b9a\u529f\u80fd\u4ee3\u78bc",object.getString("\u81ea\u5b9a\u529f\u80fd\u4ee3\u78bc"));

        hashMap.put("LoginInfo",loginInfo.toString());
        hashMap.put("Arguments",arguments.toString());

        // 回傳
        new ApiTask(activity,"FTWS011B",hashMap,response -> {
            try {
                // The callback needs DataTable.Row in the response; if it is missing, set() never
                // runs.
                JSONArray row = response.getJSONObject("DataTable").getJSONArray("Row");
                // 寫回
                array = new ArrayList<>(FuckingTool.init(activity, row));
                // 丟出去
                set();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void set() {
        ConstraintLayout.LayoutParams params;
        // Each view is constrained under the one before it: the first goes under the barrier, and
        // index 2 goes under array.get(1).getId(). Each view therefore needs its own id for the
        // chain to hold.
        for (int index = 0; index < array.size(); index++) {
            // A width of 0 with start and end constraints stretches the view between the start and
            // end anchors.
            params = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            params.startToStart = R.id.start;
            params.endToEnd = R.id.end;
            params.topMargin = MyTool.density(activity, 8);
            // 設定constraintTop_toBottomOf
            params.topToBottom = (index == 0) ? R.id.barrier : array.get(index - 1).getId();

            if (array.get(index) instanceof FuckingEditText) {
                FuckingEditText editText = (FuckingEditText) array.get(index);

                if (editText.isEnabled()) {
                    editText.setBackground(ContextCompat.getDrawable(activity, R.drawable.sub_stroke_round));
                } else {
                    editText.setBackground(ContextCompat.getDrawable(activity, R.drawable.disable_back));
                }

                // 處理密碼視圖
                if (editText.Type().equals("P")) {
                    // For type "P" an extra view from addVisible goes into the layout before the
                    // field, and set() gives it no layout params.
                    layout.addView(FuckingTool.addVisible(activity, editText));
                }
            } else if (array.get(index) instanceof AppCompatTextView) {
                // Text views get 16dp of top spacing instead of 8dp, which sets them apart from
                // the fields.
                params.topMargin = MyTool.density(activity, 16);
            } else if (array.get(index) instanceof FuckingSpinner) {
                FuckingSpinner spinner = (FuckingSpinner) array.get(index);
                // The copy keeps insertion order, so position counts entries until a value equals
                // Preset. With values A, null, B and preset B, position becomes 2. Null values are
                // counted but never matched, and with no match the selection is left unchanged.
                LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>(spinner.HashMap());
                // 選預設值
                int position = 0;
                for (String key : linkedHashMap.keySet()) {
                    String value = linkedHashMap.get(key);
                    if (value == null) {
                        position++;
                        continue;
                    }
                    if (value.equals(spinner.Preset())) {
                        spinner.setSelection(position);
                        break;
                    }
                    position++;
                }
            }

            array.get(index).setLayoutParams(params);
            layout.addView(array.get(index));
        }
    }

    @OnClick(R.id.register)
    void register() {
        try {
            send();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void send() throws JSONException {
        // When checkValue returns true, nothing is sent.
        if (FuckingTool.checkValue(activity, array)) {
            return;
        }

        // 取得參數
        HashMap<String, String> hashMap = FuckingTool.getValue(activity, array);

        // 註冊
        new ApiTask(activity, object.getString("\u51fd\u5f0furl"), hashMap, response -> {
            // 存檔
            for (View view : array) {
                if (view instanceof FuckingEditText) {
                    FuckingEditText editText = (FuckingEditText) view;
                    if (editText.Save()) {
                        // Fields whose Save() is true are stored under "##" plus their name,
                        // before navigation starts.
                        save.set("##" + editText.Name(), MyTool.getText(editText));
                    }
                }
            }
            // 註冊完見空白
            Intent intent = new Intent(activity, BlankActivity.class);
            intent.putExtra("url", response.getString("CALL"));
            startActivity(intent);
        }).start();
    }

    @OnClick(R.id.back)
    void back() {
        startActivity(new Intent(activity, LoginActivity.class));
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key, this opens LoginActivity, finishes and returns false. Every other key
        // goes to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                startActivity(new Intent(activity, LoginActivity.class));
                finish();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
