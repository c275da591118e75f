/*
 * Builds a form from row definitions the server sends, places it in a ConstraintLayout, then posts
 * the form's values and fills placeholder text views from the reply. onCreate reads the name, url
 * and code extras and calls get(). get() fetches the definition through FuckingTool.init, set()
 * lays the views out and wires them, and set() ends by calling send(). Each form button calls
 * send(String). That method either re-sends to this screen's url or posts to another url and
 * routes on ExecuteFunc: FIDO registration, the index screen or another configured screen. The
 * countdown in timer gates re-sending, and the indexes kept by set() tie send()'s reply back to
 * the views.
 */
package ted.android.fartrustapplication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.collection.ArrayMap;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtpActivity extends AppCompatActivity {
    /**
     * Kept as a named reference so lambdas and the anonymous CountDownTimer and fidoResponse
     * classes can pass the activity as a Context, where a bare this would mean the inner class.
     */
    private final AppCompatActivity activity = this;
    @BindView(R.id.mid)
    AppCompatTextView mid;
    @BindView(R.id.layout)
    ConstraintLayout layout;
    /**
     * Views made from the server rows, in display order. indexS and index hold positions in this
     * list, so it must not be reordered or replaced after set() has run.
     */
    private ArrayList<View> array = new ArrayList<>();
    private int lastId = -1;
    /**
     * Position in array of the countdown view, or -1 when the form has none. set() overwrites it
     * for each countdown it meets, so with several the last one is used.
     */
    private int index = -1;
    /**
     * Collects every top-level key and value from each send() reply. Entries are never cleared, so
     * a key from an earlier reply stays until a later reply overwrites it.
     */
    private final ArrayMap<String, String> arrayMap = new ArrayMap<>();
    /**
     * Positions in array of text views whose text starts and ends with '#'. Entry i matches entry
     * i of keyS.
     */
    private final ArrayList<Integer> indexS = new ArrayList<>();
    /**
     * The key of each placeholder in indexS, in the same order ("Amount" for "#Amount#"), kept
     * because the view's text is replaced by the first value.
     */
    private final ArrayList<String> keyS = new ArrayList<>();
    /**
     * Function url from the extras. send() posts to it, and send(String) compares a button's
     * stored url with it to decide whether a click means re-send.
     */
    private String url;
    /**
     * Function code from the extras that get() sends to fetch this form's definition.
     */
    private String code;
    private MySave save;
    /**
     * Non-null only while a countdown runs. setTimer() and send(String) use this as the gate
     * against starting a second timer or re-sending too soon.
     */
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_otp);
        // Must come after setContentView and before mid is used, because binding fills mid and
        // layout from the inflated views.
        ButterKnife.bind(activity);
        save = new MySave(activity);
        Bundle bundle = getIntent().getExtras();
        // With no extras nothing is requested, and the screen shows only its static layout.
        if (bundle != null) {
            mid.setText(bundle.getString("name"));
            url = bundle.getString("url");
            code = bundle.getString("code");
            get();
        }
    }

    private void get() {
        try {
            HashMap<String, String> map = new HashMap<>();
            JSONObject login = new JSONObject();
            // The login object carries the fixed app id and passcode. The argument object carries
            // the app id, this form's function code and the saved account.
            login.put("程式代碼", "YOUR_APP_ID");
            login.put("免驗證通行碼", "YOUR_PASSCODE");
            JSONObject args = new JSONObject();
            args.put("APP代碼", "YOUR_APP_ID");
            args.put("自定功能代碼", code);
            args.put("帳號", save.getAccount());
            // The server receives both objects as JSON strings under the LoginInfo and Arguments
            // keys.
            map.put("LoginInfo", login.toString());
            map.put("Arguments", args.toString());
            new ApiTask(activity,
                    "FTWS011B",
                    map,
                    response -> {
                        // The reply's DataTable.Row array holds one entry per form element, and
                        // FuckingTool.init turns those entries into views.
                        JSONArray json = response.getJSONObject("DataTable").getJSONArray("Row");
                        // array is replaced before set() runs. Because set() ends with send(), the
                        // first value request goes out right after layout.
                        array = new ArrayList<>(FuckingTool.init(activity, json));
                        set();
                    }).start();
        } catch (Exception e) {
            // A failure while building the request is only printed, so no form appears.
            e.printStackTrace();
        }
    }

    private void set() {
        for (int i = 0; i < array.size(); i++) {
            // A width of 0 with start and end constraints lets each view stretch between the
            // R.id.start and R.id.end anchors.
            ConstraintLayout.LayoutParams params =
                    new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            params.startToStart = R.id.start;
            params.endToEnd = R.id.end;
            // The default gap is MyTool.density(activity, 8). Checkboxes, buttons, QR views,
            // switches and text views tagged "Q" raise it to 16 in their branches below.
            params.topMargin = MyTool.density(activity, 8);
            // The first view hangs below R.id.barrier, and each later view is chained below the
            // one before it.
            if (i == 0) {
                params.topToBottom = R.id.barrier;
            } else {
                params.topToBottom = lastId == -1 ? array.get(i - 1).getId() : lastId;
            }
            lastId = -1;
            //EditText
            if (array.get(i) instanceof FuckingEditText) {
                FuckingEditText editText = (FuckingEditText) array.get(i);
                if (editText.isEnabled())
                    editText.setBackground(ContextCompat.getDrawable(activity, R.drawable.sub_stroke_round));
                else
                    editText.setBackground(ContextCompat.getDrawable(activity, R.drawable.disable_back));
                // For type "P", FuckingTool.addVisible adds an extra view to the layout before the
                // edit text itself is added, with no layout params set here.
                if (editText.Type().equals("P")) {
                    layout.addView(FuckingTool.addVisible(activity, editText));
                }
            } else {
                //CheckBox
                if (array.get(i) instanceof FuckingCheckBox) {
                    params.topMargin = MyTool.density(activity, 16);
                } else {
                    //Button
                    if (array.get(i) instanceof FuckingButton) {
                        params.topMargin = MyTool.density(activity, 16);
                        FuckingButton button = (FuckingButton) array.get(i);
                        // A click looks up the config stored under the button's Code(); see
                        // send(String).
                        button.setOnClickListener(v -> send(button.Code()));
                    } else {
                        //Spinner
                        if (array.get(i) instanceof FuckingSpinner) {
                            FuckingSpinner spinner = (FuckingSpinner) array.get(i);
                            // Walks the spinner's map in insertion order, counting positions until
                            // a value equals Preset(). For example, entries a→"X", b→"Y" with
                            // preset "Y" select position 1. With no match the selection is left as
                            // it was.
                            LinkedHashMap<String, String> linkedHashMap =
                                    new LinkedHashMap<>(spinner.HashMap());
                            int selected = 0;
                            for (String key : linkedHashMap.keySet()) {
                                String value = linkedHashMap.get(key);
                                if (value == null) {
                                    return;
                                }
                                if (value.equals(spinner.Preset())) {
                                    spinner.setSelection(selected);
                                    break;
                                }
                                selected++;
                            }
                        } else {
                            //RadioGroup
                            if (array.get(i) instanceof FuckingRadioGroup) {
                                // Same search as the spinner, but it checks the radio button at
                                // the matching child position. This relies on the group's children
                                // being in map order.
                                FuckingRadioGroup group = (FuckingRadioGroup) array.get(i);
                                LinkedHashMap<String, String> linkedHashMap =
                                        new LinkedHashMap<>(group.HashMap());
                                int selected = 0;
                                for (String key : linkedHashMap.keySet()) {
                                    String value = linkedHashMap.get(key);
                                    if (value == null) {
                                        return;
                                    }
                                    if (value.equals(group.Preset())) {
                                        AppCompatRadioButton button =
                                                (AppCompatRadioButton) group.getChildAt(selected);
                                        button.setChecked(true);
                                        break;
                                    }
                                    selected++;
                                }
                            } else {
                                //QRView
                                if (array.get(i) instanceof FuckingQRView) {
                                    params.topMargin = MyTool.density(activity, 16);
                                } else {
                                    if (array.get(i) instanceof FuckingSwitch) {
                                        params.topMargin = MyTool.density(activity, 16);
                                    } else {
                                        if (array.get(i) instanceof FuckingCountDown) {
                                            FuckingCountDown countDown = (FuckingCountDown) array.get(i);
                                            countDown.setGravity(Gravity.CENTER);
                                            // Remembered so send() can start the countdown after
                                            // the reply arrives.
                                            index = i;
                                        } else {
                                            if (array.get(i) instanceof AppCompatTextView) {
                                                AppCompatTextView textView = (AppCompatTextView) array.get(i);
                                                if (textView.getTag().equals("Q")) {
                                                    params.topMargin = MyTool.density(activity, 16);
                                                    // Text views tagged "Q" also get an extra view from
                                                    // FuckingTool.addTextViewPin, added before the text
                                                    // view itself.
                                                    layout.addView(FuckingTool.addTextViewPin(activity, textView));
                                                }
                                                // Text such as "#Amount#" marks a slot. Its position
                                                // and its key are kept so every reply can fill it.
                                                if (textView.getText().toString().startsWith("#") && textView.getText().toString().endsWith("#")) {
                                                    indexS.add(i);
                                                    keyS.add(textView.getText().toString().replace("#", ""));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Params are applied only after the type branches have finished changing the margin.
            array.get(i).setLayoutParams(params);
            layout.addView(array.get(i));
        }
        // All views are in place at this point, so their current values can be collected and
        // posted.
        send();
    }

    private void send() {
        try {
            // FuckingTool.getValue gathers the request fields from every view in array.
            HashMap<String, String> map = new HashMap<>(FuckingTool.getValue(activity, array));
            new ApiTask(activity,
                    url,
                    map,
                    response -> {
                        // Every top-level key in the reply is copied into arrayMap as a string
                        // before any slot is filled.
                        Iterator<String> keys = response.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = response.getString(key);
                            arrayMap.put(key, value);
                        }
                        // Fills each recorded slot from arrayMap. The instanceof check guards the
                        // cast.
                        for (int i = 0; i < indexS.size(); i++) {
                            if (array.get(indexS.get(i)) instanceof AppCompatTextView) {
                                AppCompatTextView textView = (AppCompatTextView) array.get(indexS.get(i));
                                // All '#' are removed, so "#Code#" becomes key "Code". A key
                                // missing from arrayMap leaves the text unchanged. The key is the
                                // one kept from the placeholder, so a later send() shows the new
                                // value too.
                                String key = keyS.get(i);
                                if (arrayMap.containsKey(key)) {
                                    textView.setText(arrayMap.getOrDefault(key, ""));
                                }
                            }
                        }
                        // A form without a countdown (index -1) starts no timer.
                        if (index != -1)
                            setTimer((FuckingCountDown) array.get(index));
                    }).start();
        } catch (Exception e) {
            // A request that cannot be built is only printed, and no slot or timer changes.
            e.printStackTrace();
        }
    }

    private void setTimer(FuckingCountDown countDown) {
        // Only one countdown runs at a time, so a send() reply that arrives mid-count does not
        // restart it.
        if (timer != null) {
            return;
        }
        // getTime() is in seconds, and the tick is one second. For example, 90 gives 90000 ms and
        // about 90 ticks.
        timer = new CountDownTimer(countDown.getTime() * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Formats minutes and the leftover seconds. For example, 75000 ms gives 1 minute
                // and 75 − 60 = 15 seconds, shown as "01 : 15".
                String time =
                        String.format(Locale.getDefault(), "%02d : %02d",
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(
                                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                countDown.setText(time);
            }

            @Override
            public void onFinish() {
                // Clearing the field on finish lets a later send(String) re-send and a later reply
                // start a new countdown.
                timer = null;
            }
        }.start();
    }

    private void send(String key) {
        try {
            // The button's code is a key in MySave whose value is JSON. Its "函式url" value names
            // the function the button runs.
            JSONObject check = new JSONObject(save.get(key));
            String execute = check.getString("函式url");
            // A button that points at this screen's url means re-send, and that is allowed only
            // once no countdown is running. A form without a countdown never sets timer, so it can
            // re-send at any time.
            if (TextUtils.equals(execute, url)) {
                if (timer == null) {
                    send();
                }
            } else {
                // The form is posted only when FuckingTool.checkValue returns false; on true
                // nothing is sent.
                if (!FuckingTool.checkValue(activity, array)) {
                    HashMap<String, String> map =
                            new HashMap<>(FuckingTool.getValue(activity, array));
                    new ApiTask(activity,
                            execute,
                            map,
                            result -> {
                                // optString gives "" when ExecuteFunc is missing, so that case
                                // falls through to no action.
                                String executeFunc = result.optString("ExecuteFunc");
                                if (TextUtils.equals(executeFunc, getString(R.string.fido_setting))) {
                                    // After FIDO registration, fidoResult reports the outcome.
                                    // Success is passed as code -1 with an empty message.
                                    MyTool.fidoRegister(activity, new MyTool.fidoResponse() {
                                        @Override
                                        public void success() {
                                            fidoResult(-1, "");
                                        }

                                        @Override
                                        public void fail(int code, String message) {
                                            fidoResult(code, message);
                                        }
                                    });
                                } else {
                                    if (TextUtils.equals(executeFunc,
                                            getString(R.string.index))) {
                                        // With a null or empty list nothing happens. If the first
                                        // listed activity is not IndexActivity, a new one starts
                                        // and this task's activities close. Otherwise every listed
                                        // activity that is not an IndexActivity is finished.
                                        List<Activity> activities =
                                                MyApplication.getActivities();
                                        if (activities != null && !activities.isEmpty()) {
                                            if (!(activities.get(0) instanceof IndexActivity)) {
                                                startActivity(
                                                        new Intent(activity, IndexActivity.class));
                                                finishAffinity();
                                            } else {
                                                for (Activity act : activities) {
                                                    if (!(act instanceof IndexActivity)) {
                                                        act.finish();
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        if (TextUtils.equals(executeFunc,
                                                getString(R.string.index_first))) {
                                            // Starts IndexActivity and clears this task's
                                            // activities whatever the current stack holds.
                                            startActivity(new Intent(activity, IndexActivity.class));
                                            finishAffinity();
                                        } else {
                                            // Any other value is used as a MySave key for a
                                            // further screen config. It is opened only when the
                                            // stored text looks like a JSON object and its "畫面版型"
                                            // value equals "標準". Otherwise nothing happens.
                                            if (!TextUtils.isEmpty(executeFunc)) {
                                                String config = save.get(executeFunc);
                                                if (config.trim().startsWith("{") && config.trim().endsWith("}")) {
                                                    JSONObject object = new JSONObject(config);
                                                    Log.w("dev", "object1 = " + object);
                                                    if (TextUtils.equals(object.getString("畫面版型"), "標準")) {
                                                        Intent intent =
                                                                new Intent(activity, ApplicationActivity.class);
                                                        intent.putExtra("name",
                                                                object.getString("選單名稱"));
                                                        intent.putExtra("url",
                                                                object.getString("函式url"));
                                                        intent.putExtra("code",
                                                                object.getString("自定功能代碼"));
                                                        intent.putExtra("button",
                                                                object.getString("執行按鈕名稱"));
                                                        intent.putExtra("isLogin", true);
                                                        startActivity(intent);
                                                        // This screen closes so that going back from the new
                                                        // screen does not return here.
                                                        finish();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }).start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a FIDO registration result. It fetches the form named in the config stored under
     * R.string.fido_result, builds its views without showing them, adds the result fields and
     * posts them to that config's url.
     */
    private void fidoResult(int code, String message) {
        try {
            final JSONObject check = new JSONObject(save.get(getString(R.string.fido_result)));
            HashMap<String, String> map = new HashMap<>();
            JSONObject header = new JSONObject();
            header.put("程式代碼", "YOUR_APP_ID");
            // Unlike get(), this login object carries the saved token instead of the fixed
            // passcode.
            header.put("免驗證通行碼", save.getToken());
            JSONObject arg = new JSONObject();
            arg.put("APP代碼", "YOUR_APP_ID");
            arg.put("自定功能代碼", check.getString("自定功能代碼"));
            arg.put("帳號", save.getAccount());
            map.put("LoginInfo", header.toString());
            map.put("Arguments", arg.toString());
            new ApiTask(activity,
                    "FTWS011B",
                    map,
                    response -> {
                        JSONArray json = response.getJSONObject("DataTable").getJSONArray("Row");
                        ArrayList<View> views =
                                new ArrayList<>(FuckingTool.init(activity, json));
                        HashMap<String, String> values =
                                new HashMap<>(FuckingTool.getValue(activity, views));
                        String args = values.get("Arguments");
                        // If the built values have no Arguments entry, nothing is reported.
                        if (TextUtils.isEmpty(args)) {
                            return;
                        }
                        JSONObject argument = new JSONObject(args);
                        // An empty message counts as success and gives "1"; any other message
                        // gives "0".
                        argument.put("註冊結果", TextUtils.isEmpty(message) ? "1" : "0");
                        // With a real code the failure text is "code,message". For example, 7 and
                        // "cancel" give "7,cancel". Success passes -1 and "", which gives "".
                        argument.put("失敗訊息", code != -1 ? code + "," + message : message);
                        argument.put("來源", "2");
                        values.put("Arguments", argument.toString());
                        new ApiTask(activity,
                                check.getString("函式url"),
                                values,
                                result -> {
                                    String executeFunc = result.optString("ExecuteFunc");
                                    // R.string.setting starts IndexActivity with isShow false and
                                    // SettingActivity above it, then closes this task's
                                    // activities. Index targets open IndexActivity, and any other
                                    // value just closes this screen.
                                    if (TextUtils.equals(executeFunc, getString(R.string.setting))) {
                                        Intent iIndex =
                                                new Intent(activity, IndexActivity.class);
                                        iIndex.putExtra("isShow", false);
                                        Intent iSetting =
                                                new Intent(activity, SettingActivity.class);
                                        // startActivities stacks IndexActivity under
                                        // SettingActivity, so going back from settings lands on
                                        // the index.
                                        startActivities(new Intent[]{iIndex, iSetting});
                                        finishAffinity();
                                    } else {
                                        if (TextUtils.equals(executeFunc,
                                                getString(R.string.index_first))) {
                                            startActivity(new Intent(activity, IndexActivity.class));
                                            finishAffinity();
                                        } else {
                                            if (TextUtils.equals(executeFunc,
                                                    getString(R.string.index))) {
                                                Intent intent =
                                                        new Intent(activity, IndexActivity.class);
                                                intent.putExtra("isShow", false);
                                                startActivity(intent);
                                                finishAffinity();
                                            } else {
                                                finish();
                                            }
                                        }
                                    }
                                }).setFallback(result -> {
                                    String executeFunc = result.optString("ExecuteFunc");
                                    if (TextUtils.equals(executeFunc, getString(R.string.setting))) {
                                        Intent iIndex =
                                                new Intent(activity, IndexActivity.class);
                                        iIndex.putExtra("isShow", false);
                                        Intent iSetting =
                                                new Intent(activity, SettingActivity.class);
                                        startActivities(new Intent[]{iIndex, iSetting});
                                        finishAffinity();
                                    } else {
                                        if (TextUtils.equals(executeFunc,
                                                getString(R.string.index_first))) {
                                            startActivity(new Intent(activity, IndexActivity.class));
                                            finishAffinity();
                                        } else {
                                            if (TextUtils.equals(executeFunc,
                                                    getString(R.string.index))) {
                                                Intent intent =
                                                        new Intent(activity, IndexActivity.class);
                                                intent.putExtra("isShow", false);
                                                startActivity(intent);
                                                finishAffinity();
                                            } else {
                                                finish();
                                            }
                                        }
                                    }
                                }).start();
                    }).start();
        } catch (JSONException e) {
            // Only JSON errors are caught here. A missing fido_result config ends the report
            // before any request is sent.
            e.printStackTrace();
        }
    }

    @OnClick(R.id.back)
    void back() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled so its ticks stop writing to views of a destroyed screen.
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
