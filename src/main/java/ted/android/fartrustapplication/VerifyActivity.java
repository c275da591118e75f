/*
 * Builds a form from field rows the server describes, then submits it. get() loads the "註冊" config
 * and requests rows for its function code. set() adds each resulting view to the ConstraintLayout,
 * stacked in order, and wires every FuckingButton to send() with its Code(). send() looks up the
 * stored config for that code, picks which views to validate and submit, posts their values to the
 * code itself, and afterwards saves flagged field texts to MySave. Back, by button or key, reopens
 * LoginActivity.
 */
package ted.android.fartrustapplication;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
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

public class VerifyActivity extends AppCompatActivity {
    private final AppCompatActivity activity = this;
    @BindView(R.id.layout)
    ConstraintLayout layout;
    private MySave save;
    private JSONObject config;
    /**
     * Replaced in get()'s callback; send() reuses it when a button's function code matches the
     * screen's own.
     */
    private ArrayList<View> array = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_verify);
        ButterKnife.bind(activity);
        save = new MySave(activity);
        try {
            get();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void get() throws JSONException {
        // Must parse as a JSON object holding "自定功能代碼"; send() compares against it again later.
        config = new JSONObject(save.get("註冊"));
        HashMap<String, String> map = new HashMap<>();
        JSONObject loginInfo = new JSONObject();
        loginInfo.put("程式代碼", "APP_CODE_PLACEHOLDER");
        loginInfo.put("免驗證通行碼", "PASSCODE_PLACEHOLDER");
        JSONObject arguments = new JSONObject();
        arguments.put("APP代碼", "APP_CODE_PLACEHOLDER");
        arguments.put("自定功能代碼", config.getString("自定功能代碼"));
        map.put("LoginInfo", loginInfo.toString());
        map.put("Arguments", arguments.toString());
        // A reply without DataTable.Row as an array is only printed, so the form stays empty.
        new ApiTask(activity, "FTWS011B", map, result -> {
            try {
                JSONArray rows = result.getJSONObject("DataTable").getJSONArray("Row");
                array = new ArrayList<>(FuckingTool.init(activity, rows));
                set();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Each view spans the guides R.id.start to R.id.end (width 0 fills the constraints) and sits
     * below the one before it. For example, view 0 sits under R.id.barrier and view 1 under view
     * 0's id, so each view needs its own id for the chain to hold.
     */
    private void set() {
        for (int i = 0; i < array.size(); i++) {
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            params.startToStart = R.id.start;
            params.endToEnd = R.id.end;
            params.topMargin = MyTool.density(activity, 8);
            params.topToBottom = i == 0 ? R.id.barrier : array.get(i - 1).getId();
            if (array.get(i) instanceof FuckingEditText) {
                FuckingEditText edt = (FuckingEditText) array.get(i);
                // Enabled and disabled fields get different backgrounds.
                if (edt.isEnabled())
                    edt.setBackground(ContextCompat.getDrawable(activity, R.drawable.sub_stroke_round));
                else
                    edt.setBackground(ContextCompat.getDrawable(activity, R.drawable.disable_back));

                // Fields of type "P" also get the extra view from FuckingTool.addVisible, added to
                // the layout before the field itself.
                if (edt.Type().equals("P"))
                    layout.addView(FuckingTool.addVisible(activity, edt));
            } else if (array.get(i) instanceof AppCompatTextView) {
                // Text views and buttons get MyTool.density(activity, 16) of top margin instead of
                // 8.
                params.topMargin = MyTool.density(activity, 16);
            } else if (array.get(i) instanceof FuckingButton) {
                params.topMargin = MyTool.density(activity, 16);
                FuckingButton button = (FuckingButton) array.get(i);
                // Each listener captures its own button, so a click sends that button's Code().
                button.setOnClickListener(v -> {
                    try {
                        send(button.Code());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }
            // Params are set before addView so the constraints apply when the view is added.
            array.get(i).setLayoutParams(params);
            layout.addView(array.get(i));
        }
    }

    /**
     * Builds a request for the function code stored under code. When its reply's rows arrive, the
     * views are validated and their values posted to code. If the stored value is missing or lacks
     * "自定功能代碼", the JSONException is printed by the click listener and nothing is sent.
     */
    private void send(String code) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        JSONObject loginInfo = new JSONObject();
        loginInfo.put("程式代碼", "APP_CODE_PLACEHOLDER");
        loginInfo.put("免驗證通行碼", "PASSCODE_PLACEHOLDER");
        JSONObject arguments = new JSONObject();
        arguments.put("APP代碼", "APP_CODE_PLACEHOLDER");
        JSONObject json = new JSONObject(save.get(code));
        String function = json.getString("自定功能代碼");
        arguments.put("自定功能代碼", function);

        map.put("LoginInfo", loginInfo.toString());
        map.put("Arguments", arguments.toString());
        new ApiTask(activity, "FTWS011B", map, result -> {
            try {
                JSONArray rows = result.getJSONObject("DataTable").getJSONArray("Row");
                ArrayList<View> views;
                // When the button's function equals the screen's own, the on-screen views with the
                // user's input are submitted. Otherwise, fresh views are built from the reply and
                // submitted without being shown.
                if (TextUtils.equals(function, config.getString("自定功能代碼")))
                    views = array;
                else
                    views = new ArrayList<>(FuckingTool.init(activity, rows));

                // A true result stops the submit, so neither the second request nor the save
                // happens.
                if (FuckingTool.checkValue(activity, views))
                    return;

                HashMap<String, String> data = FuckingTool.getValue(activity, views);
                ArrayList<View> finalViews = views;
                // The posted endpoint is the button code itself, and the response content is not
                // read.
                new ApiTask(activity, code, data, response -> {
                    for (View view : finalViews) {
                        if (view instanceof FuckingEditText) {
                            FuckingEditText edt = (FuckingEditText) view;
                            // Each field with Save() true is stored under "##" plus its name; for
                            // example, Name() "id" is stored as "##id".
                            if (edt.Save()) {
                                save.set("##" + edt.Name(), MyTool.getText(edt));
                            }
                        }
                    }
                }).start();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    @OnClick(R.id.back)
    void back() {
        // Finishing removes this screen, so back from LoginActivity does not return here.
        startActivity(new Intent(activity, LoginActivity.class));
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key does the same as the back button and consumes no further handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(activity, LoginActivity.class));
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
