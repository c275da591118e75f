/*
 * Drives an installment transaction screen whose form fields come from the server rather than from
 * the layout. Every request follows the same two steps. First, a config JSON is read from MySave
 * by key and its 自定功能代碼 is sent to "FTWS011B" to fetch a field definition (a DataTable Row array),
 * which FuckingTool.init turns into views. Then hidden placeholders are filled from the content
 * extra and FuckingTool.getValue's map is posted to the config's 函式url. onCreate renders the form
 * through get() and set(), while a three-minute CountDownTimer polls the transaction state until
 * the user agrees, confirms or cancels. The rendered views in array, plus discount, switchTag and
 * switchCheck, are shared between these callbacks, so later requests read what earlier ones left
 * behind.
 */
package ted.android.fartrustapplication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.miterio.exception.CGError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealActivity extends AppCompatActivity {
    /**
     * Holds the outer activity so the anonymous ClickableSpan, CountDownTimer and fidoResponse
     * classes below can pass it as a Context; inside them a bare this would name the inner object.
     */
    private final AppCompatActivity activity = this;
    /**
     * detailForm holds the views built from the 分期交易明細 definition and only feeds the request made
     * in set(). array holds the views actually added to the layout; sendCode, getSwitch and
     * setConfirm copy their current values from it by Name.
     */
    private ArrayList<View> detailForm = new ArrayList<>(), array = new ArrayList<>();
    /**
     * Rows from the latest sendCode reply, each carrying a Tag名稱, 預設值 and 控制項屬性. It starts empty,
     * so until a button triggers sendCode the default-override loops in getSwitch and setConfirm
     * change nothing.
     */
    private JSONArray discount = new JSONArray();
    /**
     * Parsed from the 分期交易明細 entry in get(); set() later reads its 函式url, so it is assigned before
     * the first request is even built.
     */
    private JSONObject detail;
    private MySave save;
    private CountDownTimer timer;
    /**
     * content is a JSON object whose values are themselves objects. Any field whose Value contains
     * the R.string.hidden text gets the string stored under that Value in the first inner object
     * having that key. url is the endpoint for the final confirm request. Both come from the
     * launching intent and stay null when it has no extras.
     */
    private String content, url;
    /**
     * Name of the switch field and its current state, recorded when the form is rendered and
     * updated on every toggle; sendCode and setConfirm write "1" or "0" into any request field
     * with this Name.
     */
    private String switchTag = "";
    private boolean switchCheck = false;
    /**
     * Container the server-defined views are added to; set() chains them vertically between the
     * R.id.start, R.id.end and R.id.top anchors.
     */
    @BindView(R.id.layout)
    ConstraintLayout layout;
    @BindView(R.id.mid)
    AppCompatTextView mid;
    @BindView(R.id.term)
    AppCompatTextView term;
    /**
     * Shows the remaining countdown in R.string.time_format.
     */
    @BindView(R.id.time)
    AppCompatTextView time;
    /**
     * Must be checked before confirm() sends anything.
     */
    @BindView(R.id.checkbox)
    AppCompatCheckBox checkBox;
    /**
     * Password block; set() hides it when the fido_verify field's Value is "1", and setConfirm
     * only demands the password while it is visible.
     */
    @BindView(R.id.group)
    Group group;
    /**
     * Compared in setConfirm against the saved "##密碼" entry.
     */
    @BindView(R.id.password)
    AppCompatEditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_deal);
        // Binding must come before setTerm and before the extras are shown, since both write into
        // the bound views.
        ButterKnife.bind(activity);
        save = new MySave(activity);
        setTerm();
        // title, content and url are read before get() starts, because the field callbacks parse
        // content and setConfirm posts to url.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mid.setText(extras.getString("title"));
            content = extras.getString("content");
            url = extras.getString("url");
        }
        try {
            get();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Polling starts at once, whether or not the form request succeeds.
        setTimer();
    }

    private void setTerm() {
        // Only the last four characters of the agree text become a link; with a 20-character
        // string the span covers indices 16 to 20 and the rest stays plain text. A click on the
        // view is also routed to term() through ButterKnife.
        SpannableStringBuilder spannable = new SpannableStringBuilder(getString(R.string.agree));
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                // Opens the terms screen with a fixed "string" extra and isApply set to true.
                Intent intent = new Intent(activity, AnnounceActivity.class);
                intent.putExtra("string", "聲明條款_進件");
                intent.putExtra("isApply", true);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Draws the link in the status color with an underline instead of the default link
                // color.
                ds.setColor(ContextCompat.getColor(activity, R.color.status));
                ds.setUnderlineText(true);
            }
        }, spannable.length() - 4, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        term.setText(spannable);
        // LinkMovementMethod is what delivers taps to the ClickableSpan; without it the span would
        // only be drawn.
        term.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @OnClick(R.id.term)
    void term() {
        // performClick toggles the checkbox and runs its listeners, so tapping the label behaves
        // like tapping the box.
        checkBox.performClick();
    }

    /**
     * Loads the 分期交易明細 config and asks "FTWS011B" for the field definition matching its 自定功能代碼;
     * the resulting views go to detailForm and set() continues the chain. It throws before any
     * request if the saved entry cannot be parsed as JSON.
     */
    private void get() throws JSONException {
        detail = new JSONObject(save.get("分期交易明細"));
        JSONObject logInfo = new JSONObject();
        logInfo.put("程式代碼", "APP_ID_PLACEHOLDER");
        logInfo.put("免驗證通行碼", save.getToken());
        JSONObject arguments = new JSONObject();
        arguments.put("APP代碼", "APP_ID_PLACEHOLDER");
        arguments.put("自定功能代碼", detail.getString("自定功能代碼"));
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("LoginInfo", logInfo.toString());
        hashMap.put("Arguments", arguments.toString());
        new ApiTask(activity, "FTWS011B", hashMap, json -> {
            try {
                JSONArray array = json.getJSONObject("DataTable").getJSONArray("Row");
                // A parse failure in the reply is only printed, leaving the form empty.
                detailForm = new ArrayList<>(FuckingTool.init(activity, array));
                set();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Fills hidden placeholders in detailForm from content, posts the form's values to the detail
     * config's 函式url, and lays out each returned row as a view in the container. The rows in this
     * second reply are what the user actually sees and edits.
     */
    private void set() throws JSONException {
        for (int i = 0; i < detailForm.size(); i++) {
            if (detailForm.get(i) instanceof FuckingEditText) {
                FuckingEditText editText = (FuckingEditText) detailForm.get(i);
                // content is parsed again for every edit field; a malformed value throws out of
                // set(), so the request below is never sent.
                JSONObject object = new JSONObject(content);
                if (editText.Value().contains(getString(R.string.hidden))) {
                    Iterator<String> iterator = object.keys();
                    // The search stops at the first inner object that has the key, so object key
                    // order decides which wins when several do.
                    while (iterator.hasNext()) {
                        JSONObject item = object.getJSONObject(iterator.next());
                        if (item.has(editText.Value())) {
                            editText.setText(item.getString(editText.Value()));
                            break;
                        }
                    }
                }
            }
        }

        // Values come from detailForm, not from the rendered array, since nothing has been
        // rendered yet.
        HashMap<String, String> hashMap = new HashMap<>(FuckingTool.getValue(activity, detailForm));
        new ApiTask(activity, detail.getString("函式url"), hashMap, json -> {
            JSONArray jsonArray = json.getJSONObject("DataTable").getJSONArray("Row");
            array = new ArrayList<>(FuckingTool.init(activity, jsonArray));
            for (int i = 0; i < array.size(); i++) {
                // Width 0 with start and end constraints stretches each view between the two
                // anchors; height wraps content unless a sign board overrides it.
                final ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                params.startToStart = R.id.start;
                params.endToEnd = R.id.end;
                // Default gap is 8dp; question labels, check boxes, sign boards and buttons raise
                // it to 16dp below.
                params.topMargin = MyTool.density(activity, 8);
                // Each view hangs below the previous one by id, so every view needs an id; the
                // first goes under R.id.top. Three views chain as top, view0, view1, view2.
                params.topToBottom = i == 0 ? R.id.top : array.get(i - 1).getId();
                if (array.get(i) instanceof FuckingEditText) {
                    FuckingEditText editText = (FuckingEditText) array.get(i);
                    // The background reflects whether FuckingTool.init created the field enabled
                    // or disabled.
                    if (editText.isEnabled()) {
                        editText.setBackground(ContextCompat.getDrawable(activity, R.drawable.sub_stroke_round));
                    } else {
                        editText.setBackground(ContextCompat.getDrawable(activity, R.drawable.disable_back));
                    }
                    // The fido_verify field decides whether a password is needed: a Value of "1"
                    // hides the group, anything else shows it.
                    if (TextUtils.equals(editText.Name(), getString(R.string.fido_verify))) {
                        group.setVisibility(TextUtils.equals(editText.Value(), "1") ? View.GONE : View.VISIBLE);
                    }
                } else if (array.get(i) instanceof AppCompatTextView) {
                    AppCompatTextView textView = (AppCompatTextView) array.get(i);
                    // The tag is compared with equals, so each text view reaching here must carry
                    // a tag. Labels tagged "Q" also get the view from addTextViewPin added to the
                    // layout before the label itself.
                    if (textView.getTag().equals("Q")) {
                        params.topMargin = MyTool.density(activity, 16);
                        layout.addView(FuckingTool.addTextViewPin(activity, textView));
                    }
                } else if (array.get(i) instanceof FuckingCheckBox) {
                    params.topMargin = MyTool.density(activity, 16);
                } else if (array.get(i) instanceof SignBoard) {
                    params.topMargin = MyTool.density(activity, 16);
                    // Sign boards get a fixed 128dp height instead of wrapping content.
                    params.height = MyTool.density(activity, 128);
                } else if (array.get(i) instanceof FuckingSpinner) {
                    FuckingSpinner spinner = (FuckingSpinner) array.get(i);
                    // Copies the spinner's map to walk it in insertion order, counting the index
                    // passed to setSelection. With entries a→"1", b→"2", c→"3" and preset "2",
                    // position 1 is selected. A null value returns from the whole callback, so no
                    // later rows are added.
                    LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>(spinner.HashMap());
                    int position = 0;
                    for (String text : linkedHashMap.keySet()) {
                        String tag = linkedHashMap.get(text);
                        if (tag == null) return;
                        if (tag.equals(spinner.Preset())) {
                            spinner.setSelection(position);
                            break;
                        }
                        position++;
                    }
                } else if (array.get(i) instanceof FuckingRadioGroup) {
                    FuckingRadioGroup group = (FuckingRadioGroup) array.get(i);
                    // Same search as for the spinner, but the matching index is used as a child
                    // position in the radio group, which requires a radio button at the same index
                    // as each map entry.
                    LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>(group.HashMap());
                    int position = 0;
                    for (String text : linkedHashMap.keySet()) {
                        String tag = linkedHashMap.get(text);
                        if (tag == null) return;
                        if (tag.equals(group.Preset())) {
                            AppCompatRadioButton radioButton = (AppCompatRadioButton) group.getChildAt(position);
                            radioButton.setChecked(true);
                            break;
                        }
                        position++;
                    }
                } else if (array.get(i) instanceof FuckingSwitch) {
                    FuckingSwitch aSwitch = (FuckingSwitch) array.get(i);
                    // Records the initial state so later requests send it even if the user never
                    // toggles the switch.
                    switchTag = aSwitch.getTabName();
                    switchCheck = aSwitch.isChecked();
                    // Each toggle updates switchCheck and immediately runs getSwitch for the
                    // switch's code and tab name.
                    aSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                        switchCheck = isChecked;
                        getSwitch(aSwitch.getCode(), aSwitch.getTabName(), isChecked);
                    });
                } else if (array.get(i) instanceof FuckingButton) {
                    params.topMargin = MyTool.density(activity, 16);
                    final FuckingButton button = (FuckingButton) array.get(i);
                    // A button's trigger is a MySave key naming the config that sendCode runs.
                    button.setOnClickListener(view -> {
                        try {
                            sendCode(button.getTrigger());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                }
                // Params are set before addView so the constraints apply on the first layout pass.
                array.get(i).setLayoutParams(params);
                layout.addView(array.get(i));
            }
        }).start();
    }

    /**
     * Runs the config named by a button's trigger: fetches its field definition, fills each field,
     * validates, posts, and applies the reply rows to the rendered form. The reply is kept in
     * discount, so getSwitch and setConfirm reuse its 預設值 values until the next sendCode.
     */
    private void sendCode(String key) throws JSONException {
        JSONObject object = new JSONObject(save.get(key));
        JSONObject logInfo = new JSONObject();
        logInfo.put("程式代碼", "APP_ID_PLACEHOLDER");
        logInfo.put("免驗證通行碼", save.getToken());
        JSONObject arguments = new JSONObject();
        arguments.put("APP代碼", "APP_ID_PLACEHOLDER");
        arguments.put("自定功能代碼", object.getString("自定功能代碼"));
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("LoginInfo", logInfo.toString());
        hashMap.put("Arguments", arguments.toString());
        new ApiTask(activity, "FTWS011B", hashMap, json -> {
            try {
                JSONArray jsonArray = json.getJSONObject("DataTable").getJSONArray("Row");
                // These views are only used to collect request values and are never added to the
                // layout.
                ArrayList<View> views = new ArrayList<>(FuckingTool.init(activity, jsonArray));
                for (int i = 0; i < views.size(); i++) {
                    if (views.get(i) instanceof FuckingEditText) {
                        FuckingEditText editText = (FuckingEditText) views.get(i);
                        // Fields are filled in three passes and later ones win: switch state
                        // first, then the same-named field in array, then the hidden lookup in
                        // content.
                        if (TextUtils.equals(editText.Name(), switchTag)) {
                            editText.setText(switchCheck ? "1" : "0");
                        }
                        for (int j = 0; j < array.size(); j++) {
                            if (array.get(j) instanceof FuckingEditText) {
                                FuckingEditText field = (FuckingEditText) array.get(j);
                                if (TextUtils.equals(field.Name(), editText.Name())) {
                                    // Prefers the field's Value and falls back to its visible text
                                    // when Value is empty, so a field with Value "" and text "500"
                                    // sends "500".
                                    editText.setText(TextUtils.isEmpty(field.Value()) ? field.getText() : field.Value());
                                    break;
                                }
                            }
                        }
                        if (editText.Value().contains(getString(R.string.hidden))) {
                            JSONObject contentObject = new JSONObject(content);
                            Iterator<String> iterator = contentObject.keys();
                            while (iterator.hasNext()) {
                                JSONObject item = contentObject.getJSONObject(iterator.next());
                                if (item.has(editText.Value())) {
                                    editText.setText(item.getString(editText.Value()));
                                    break;
                                }
                            }
                        }
                    }
                }
                // When checkValue returns true nothing is posted and the rendered form is left
                // unchanged.
                if (FuckingTool.checkValue(activity, views)) return;
                HashMap<String, String> values = new HashMap<>(FuckingTool.getValue(activity, views));
                new ApiTask(activity, object.getString("函式url"), values, reply -> {
                    // The reply rows replace discount entirely, even when the new array is empty.
                    discount = reply.getJSONObject("DataTable").getJSONArray("Row");
                    for (int i = 0; i < discount.length(); i++) {
                        JSONObject discountRow = discount.getJSONObject(i);
                        for (int j = 0; j < array.size(); j++) {
                            if (array.get(j) instanceof FuckingEditText) {
                                FuckingEditText editText = (FuckingEditText) array.get(j);
                                // Each row is matched by Tag名稱 to at most one rendered view; the
                                // inner break stops at the first match.
                                if (TextUtils.equals(discountRow.getString("Tag名稱"), editText.Name())) {
                                    editText.setText(discountRow.getString("預設值"));
                                    // 控制項屬性 "H" hides the view, "R" disables it, and any other
                                    // value shows and enables it. "R" leaves visibility untouched,
                                    // so a view hidden by an earlier "H" stays hidden.
                                    switch (discountRow.getString("控制項屬性")) {
                                        case "H":
                                            editText.setVisibility(View.GONE);
                                            break;
                                        case "R":
                                            editText.setEnabled(false);
                                            break;
                                        default:
                                            editText.setVisibility(View.VISIBLE);
                                            editText.setEnabled(true);
                                            break;
                                    }
                                    break;
                                }
                            } else if (array.get(j) instanceof FuckingButton) {
                                FuckingButton button = (FuckingButton) array.get(j);
                                // Buttons are matched by Name and only have their state changed;
                                // their text is left as is.
                                if (TextUtils.equals(discountRow.getString("Tag名稱"), button.Name())) {
                                    switch (discountRow.getString("控制項屬性")) {
                                        case "H":
                                            button.setVisibility(View.GONE);
                                            break;
                                        case "R":
                                            button.setEnabled(false);
                                            break;
                                        default:
                                            button.setVisibility(View.VISIBLE);
                                            button.setEnabled(true);
                                            break;
                                    }
                                    break;
                                }
                            } else if (array.get(j) instanceof AppCompatTextView) {
                                AppCompatTextView tag = (AppCompatTextView) array.get(j);
                                // Text views are matched by the tag stored under R.id.tag,
                                // converted with String.valueOf, so a missing tag compares as
                                // "null".
                                if (TextUtils.equals(discountRow.getString("Tag名稱"), String.valueOf(tag.getTag(R.id.tag)))) {
                                    tag.setText(discountRow.getString("預設值"));
                                    switch (discountRow.getString("控制項屬性")) {
                                        case "H":
                                            tag.setVisibility(View.GONE);
                                            break;
                                        case "R":
                                            tag.setEnabled(false);
                                            break;
                                        default:
                                            tag.setVisibility(View.VISIBLE);
                                            tag.setEnabled(true);
                                            break;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }).start();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Runs the switch's config on every toggle. It builds the request fields as sendCode does but
     * also applies matching discount defaults and does not call checkValue. Each top-level key of
     * the reply is copied into the rendered field with the same Name, so a reply {"A":"100"} makes
     * the field named A show 100.
     */
    private void getSwitch(String code, String tag, boolean isChecked) {
        try {
            JSONObject object = new JSONObject(save.get(code));
            JSONObject logInfo = new JSONObject();
            logInfo.put("程式代碼", "APP_ID_PLACEHOLDER");
            logInfo.put("免驗證通行碼", save.getToken());
            JSONObject arguments = new JSONObject();
            arguments.put("APP代碼", "APP_ID_PLACEHOLDER");
            arguments.put("自定功能代碼", object.getString("自定功能代碼"));
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("LoginInfo", logInfo.toString());
            hashMap.put("Arguments", arguments.toString());
            new ApiTask(activity, "FTWS011B", hashMap, json -> {
                JSONArray jsonArray = json.getJSONObject("DataTable").getJSONArray("Row");
                ArrayList<View> views = new ArrayList<>(FuckingTool.init(activity, jsonArray));
                for (int i = 0; i < views.size(); i++) {
                    if (views.get(i) instanceof FuckingEditText) {
                        FuckingEditText editText = (FuckingEditText) views.get(i);
                        // The tag and state passed in from the listener are used here rather than
                        // switchTag and switchCheck.
                        if (TextUtils.equals(editText.Name(), tag)) {
                            editText.setText(isChecked ? "1" : "0");
                        }
                        for (int j = 0; j < array.size(); j++) {
                            if (array.get(j) instanceof FuckingEditText) {
                                FuckingEditText field = (FuckingEditText) array.get(j);
                                if (TextUtils.equals(field.Name(), editText.Name())) {
                                    editText.setText(TextUtils.isEmpty(field.Value()) ? field.getText() : field.Value());
                                    break;
                                }
                            }
                        }
                        JSONObject contentObject = new JSONObject(content);
                        if (editText.Value().contains(getString(R.string.hidden))) {
                            Iterator<String> iterator = contentObject.keys();
                            while (iterator.hasNext()) {
                                JSONObject item = contentObject.getJSONObject(iterator.next());
                                if (item.has(editText.Value())) {
                                    editText.setText(item.getString(editText.Value()));
                                    break;
                                }
                            }
                        }
                        // discount defaults come last, so a row with a matching Tag名稱 overrides
                        // the values copied above.
                        for (int j = 0; j < discount.length(); j++) {
                            JSONObject discountRow = discount.getJSONObject(j);
                            if (TextUtils.equals(discountRow.getString("Tag名稱"), editText.Name())) {
                                editText.setText(discountRow.getString("預設值"));
                                break;
                            }
                        }
                    }
                }
                // Unlike sendCode, checkValue is not consulted before posting.
                HashMap<String, String> values = new HashMap<>(FuckingTool.getValue(activity, views));
                new ApiTask(activity, object.getString("函式url"), values, reply -> {
                    // Reply keys without a rendered field of the same Name are ignored.
                    Iterator<String> keys = reply.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = reply.getString(key);
                        for (int k = 0; k < array.size(); k++) {
                            if (array.get(k) instanceof FuckingEditText) {
                                FuckingEditText editText = (FuckingEditText) array.get(k);
                                if (TextUtils.equals(editText.Name(), key)) {
                                    editText.setText(value);
                                    break;
                                }
                            }
                        }
                    }
                }).start();
            }).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts down 180000 ms in 1000 ms steps, polling the transaction state about every ten
     * seconds and making a closing check when it finishes.
     */
    private void setTimer() {
        timer = new CountDownTimer(180000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Minutes and seconds are each taken modulo 60; at 125000 ms left this shows 2 and
                // 5.
                time.setText(getString(R.string.time_format, TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60, TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60));
                // Polls when the remaining whole seconds modulo 60 end in 0, that is at 50, 40,
                // 30, 20, 10 and 0. At 170000 ms, 170 % 60 = 50, so a poll is sent; tick values
                // are truncated to whole seconds first.
                if (Long.toString(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60).endsWith("0")) {
                    try {
                        getCheck(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFinish() {
                // The display is forced to zero because the last tick need not land exactly on 0.
                time.setText(getString(R.string.time_format, 0, 0));
                try {
                    // The closing check passes true, which lets a still-pending "00" state trigger
                    // cancellation.
                    getCheck(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Reads the 分期通交易狀態查詢 config, fetches its field definition and hands the views to setCheck
     * together with isClose.
     */
    private void getCheck(boolean isClose) throws JSONException {
        JSONObject object = new JSONObject(save.get("分期通交易狀態查詢"));
        JSONObject logInfo = new JSONObject();
        logInfo.put("程式代碼", "APP_ID_PLACEHOLDER");
        logInfo.put("免驗證通行碼", save.getToken());
        JSONObject arguments = new JSONObject();
        arguments.put("APP代碼", "APP_ID_PLACEHOLDER");
        arguments.put("自定功能代碼", object.getString("自定功能代碼"));
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("LoginInfo", logInfo.toString());
        hashMap.put("Arguments", arguments.toString());
        new ApiTask(activity, "FTWS011B", hashMap, json -> {
            try {
                JSONArray array = json.getJSONObject("DataTable").getJSONArray("Row");
                setCheck(object, new ArrayList<>(FuckingTool.init(activity, array)), isClose);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Fills hidden fields from content, validates, posts, and acts on 交易狀態. "01" stops the timer
     * and shows the cancelled dialog, which then finishes the screen; "11" stops it and opens
     * SuccessActivity with the posted values. "00" only matters on the closing check, where it
     * starts a cancel; during polling it and any other code leave the timer running.
     */
    private void setCheck(JSONObject object, ArrayList<View> views, boolean isClose) throws JSONException {
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof FuckingEditText) {
                FuckingEditText editText = (FuckingEditText) views.get(i);
                if (editText.Value().contains(getString(R.string.hidden))) {
                    JSONObject contentObject = new JSONObject(content);
                    Iterator<String> iterator = contentObject.keys();
                    while (iterator.hasNext()) {
                        JSONObject item = contentObject.getJSONObject(iterator.next());
                        if (item.has(editText.Value())) {
                            editText.setText(item.getString(editText.Value()));
                            break;
                        }
                    }
                }
            }
        }
        if (FuckingTool.checkValue(activity, views)) return;
        final HashMap<String, String> hashMap = new HashMap<>(FuckingTool.getValue(activity, views));
        new ApiTask(activity, object.getString("函式url"), hashMap, json -> {
            String code = json.getString("交易狀態");
            int msg = R.string.deal_is_cancel;
            if (isClose) {
                if (TextUtils.equals(code, "00")) {
                    // Reached only from onFinish, so the timer has already run out and needs no
                    // cancel.
                    getCancel();
                } else if (TextUtils.equals(code, "01")) {
                    timer.cancel();
                    MyTool.showDialog(activity, msg, false, this::finish);
                } else if (TextUtils.equals(code, "11")) {
                    timer.cancel();
                    Intent intent = new Intent(activity, SuccessActivity.class);
                    // Request code 87 ties the result to onActivityResult, which finishes this
                    // screen on RESULT_OK.
                    intent.putExtra("hashMap", hashMap);
                    startActivityForResult(intent, 87);
                }
            } else {
                if (TextUtils.equals(code, "01")) {
                    timer.cancel();
                    MyTool.showDialog(activity, msg, false, this::finish);
                } else if (TextUtils.equals(code, "11")) {
                    timer.cancel();
                    Intent intent = new Intent(activity, SuccessActivity.class);
                    intent.putExtra("hashMap", hashMap);
                    startActivityForResult(intent, 87);
                }
            }
        }).start();
    }

    /**
     * Reads the 分期通交易取消 config, fetches its field definition and passes the views to setCancel.
     */
    private void getCancel() throws JSONException {
        JSONObject object = new JSONObject(save.get("分期通交易取消"));
        JSONObject logInfo = new JSONObject();
        logInfo.put("程式代碼", "APP_ID_PLACEHOLDER");
        logInfo.put("免驗證通行碼", save.getToken());
        JSONObject arguments = new JSONObject();
        arguments.put("APP代碼", "APP_ID_PLACEHOLDER");
        arguments.put("自定功能代碼", object.getString("自定功能代碼"));
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("LoginInfo", logInfo.toString());
        hashMap.put("Arguments", arguments.toString());
        new ApiTask(activity, "FTWS011B", hashMap, json -> {
            try {
                JSONArray array = json.getJSONObject("DataTable").getJSONArray("Row");
                setCancel(object, new ArrayList<>(FuckingTool.init(activity, array)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Fills hidden fields from content, validates, then posts to the cancel config's 函式url and
     * finishes the activity once it replies. If checkValue returns true nothing is posted and the
     * screen stays open.
     */
    private void setCancel(JSONObject object, ArrayList<View> views) throws JSONException {
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof FuckingEditText) {
                FuckingEditText editText = (FuckingEditText) views.get(i);
                if (editText.Value().contains(getString(R.string.hidden))) {
                    JSONObject contentObject = new JSONObject(content);
                    Iterator<String> iterator = contentObject.keys();
                    while (iterator.hasNext()) {
                        JSONObject item = contentObject.getJSONObject(iterator.next());
                        if (item.has(editText.Value())) {
                            editText.setText(item.getString(editText.Value()));
                            break;
                        }
                    }
                }
            }
        }
        if (FuckingTool.checkValue(activity, views)) return;
        HashMap<String, String> hashMap = new HashMap<>(FuckingTool.getValue(activity, views));
        new ApiTask(activity, object.getString("函式url"), hashMap, json -> finish()).start();
    }

    @OnClick(R.id.cancel)
    void cancel() {
        try {
            // The timer is stopped first so no poll or closing check starts while the cancel is in
            // flight.
            timer.cancel();
            getCancel();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.confirm)
    void confirm() {
        try {
            // Confirmation requires the agree checkbox; otherwise the need_agree dialog is shown
            // and nothing is sent.
            if (checkBox.isChecked()) {
                setConfirm();
            } else {
                MyTool.showDialog(activity, R.string.need_agree, true, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the password when required, then runs the 分期通交易確認 config. Its fields are built as in
     * sendCode plus the discount defaults, then validated; the timer is stopped and the values are
     * posted to the url extra. A reply whose ExecuteFunc equals fido_deal_verify continues into
     * FIDO authentication, and any other reply opens SuccessActivity.
     */
    private void setConfirm() throws JSONException {
        if (group.getVisibility() == View.VISIBLE) {
            // The entered password must be non-empty and equal the saved "##密碼" entry; otherwise
            // the password_error dialog is shown and no request is made.
            if (TextUtils.isEmpty(MyTool.getText(password)) || !TextUtils.equals(MyTool.getText(password), save.get("##密碼"))) {
                MyTool.showDialog(activity, R.string.password_error, true, null);
                return;
            }
        }

        JSONObject object = new JSONObject(save.get("分期通交易確認"));
        JSONObject logInfo = new JSONObject();
        logInfo.put("程式代碼", "APP_ID_PLACEHOLDER");
        logInfo.put("免驗證通行碼", save.getToken());
        JSONObject arguments = new JSONObject();
        arguments.put("APP代碼", "APP_ID_PLACEHOLDER");
        arguments.put("自定功能代碼", object.getString("自定功能代碼"));
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("LoginInfo", logInfo.toString());
        hashMap.put("Arguments", arguments.toString());
        new ApiTask(activity, "FTWS011B", hashMap, json -> {
            try {
                JSONArray jsonArray = json.getJSONObject("DataTable").getJSONArray("Row");
                ArrayList<View> views = new ArrayList<>(FuckingTool.init(activity, jsonArray));
                for (int i = 0; i < views.size(); i++) {
                    if (views.get(i) instanceof FuckingEditText) {
                        FuckingEditText editText = (FuckingEditText) views.get(i);
                        if (TextUtils.equals(editText.Name(), switchTag)) {
                            editText.setText(switchCheck ? "1" : "0");
                        }
                        for (int j = 0; j < array.size(); j++) {
                            if (array.get(j) instanceof FuckingEditText) {
                                FuckingEditText field = (FuckingEditText) array.get(j);
                                if (TextUtils.equals(field.Name(), editText.Name())) {
                                    editText.setText(TextUtils.isEmpty(field.Value()) ? field.getText() : field.Value());
                                    break;
                                }
                            }
                        }
                        if (editText.Value().contains(getString(R.string.hidden))) {
                            JSONObject contentObject = new JSONObject(content);
                            Iterator<String> iterator = contentObject.keys();
                            while (iterator.hasNext()) {
                                JSONObject item = contentObject.getJSONObject(iterator.next());
                                if (item.has(editText.Value())) {
                                    editText.setText(item.getString(editText.Value()));
                                    break;
                                }
                            }
                        }
                        for (int j = 0; j < discount.length(); j++) {
                            JSONObject discountRow = discount.getJSONObject(j);
                            if (TextUtils.equals(discountRow.getString("Tag名稱"), editText.Name())) {
                                editText.setText(discountRow.getString("預設值"));
                                break;
                            }
                        }
                    }
                }
                if (FuckingTool.checkValue(activity, views)) return;
                // The timer stops only after validation passes, so a rejected form keeps polling.
                timer.cancel();
                HashMap<String, String> values = new HashMap<>(FuckingTool.getValue(activity, views));
                Log.w("jordan", "setConfirm = " + values);
                new ApiTask(activity, url, values, reply -> {
                    timer.cancel();
                    if (TextUtils.equals(reply.optString("ExecuteFunc"), getString(R.string.fido_deal_verify))) {
                        // ResultFunc names the MySave config that fidoResult runs, and 交易流水號
                        // identifies the order; both must be present or getString throws before
                        // authentication starts.
                        final String code = reply.getString("ResultFunc");
                        final String orderID = reply.getString("交易流水號");
                        String documentID = reply.getString("documentId");
                        String documentHash = reply.getString("documentHash");
                        // documentId and documentHash are passed to fidoAuth; every branch below,
                        // success or failure, ends in fidoResult.
                        MyTool.fidoAuth(activity, documentID, documentHash, new MyTool.fidoResponse() {
                            @Override
                            public void success() {
                                // Success is reported with errorCode -1 and an empty message,
                                // which fidoResult turns into 驗證結果 "1".
                                fidoResult(code, orderID, values, -1, "", false);
                            }

                            @Override
                            public void fail(int errorCode, String msg) {
                                switch (errorCode) {
                                    // For these errors the registration is removed with
                                    // fidoUnRegister before reporting; if removal fails, its own
                                    // code and message are reported with isCancel true.
                                    case CGError.CG_ERROR_AUTHENTICATION_BASE_HAS_BEEN_CHANGED:
                                    case CGError.CG_ERROR_AUTH_NOT_REGISTERED:
                                        MyTool.fidoUnRegister(activity, new MyTool.fidoResponse() {
                                            @Override
                                            public void success() {
                                                fidoResult(code, orderID, values, errorCode, msg, false);
                                            }

                                            @Override
                                            public void fail(int failCode, String message) {
                                                fidoResult(code, orderID, values, failCode, message, true);
                                            }
                                        });
                                        break;

                                    // These two numeric codes use fidoLocalUnRegister instead,
                                    // with the same reporting rules.
                                    case 66203:
                                    case 66408:
                                        MyTool.fidoLocalUnRegister(activity, new MyTool.fidoResponse() {
                                            @Override
                                            public void success() {
                                                fidoResult(code, orderID, values, errorCode, msg, false);
                                            }

                                            @Override
                                            public void fail(int failCode, String message) {
                                                fidoResult(code, orderID, values, failCode, message, true);
                                            }
                                        });
                                        break;

                                    case CGError.CG_ERROR_NO_SUITABLE_AUTHENTICATOR:
                                    case CGError.CG_ERROR_AUTHENTICATION_KEY_NOT_FOUND:
                                        MyTool.fidoUnRegister(activity, new MyTool.fidoResponse() {
                                            @Override
                                            public void success() {
                                                fidoResult(code, orderID, values, errorCode, msg, false);
                                            }

                                            @Override
                                            public void fail(int failCode, String message) {
                                                fidoResult(code, orderID, values, failCode, message, true);
                                            }
                                        });
                                        break;

                                    // Any other error is reported as is, with no unregister
                                    // attempt.
                                    default:
                                        fidoResult(code, orderID, values, errorCode, msg, false);
                                        break;
                                }
                            }
                        });
                    } else {
                        Intent intent = new Intent(activity, SuccessActivity.class);
                        intent.putExtra("hashMap", values);
                        startActivityForResult(intent, 87);
                    }
                }).setFallback(reply -> {
                    // When the confirm request takes the fallback path, every tracked activity
                    // except IndexActivity is finished. The lambda's activity variable shadows the
                    // field here.
                    List<Activity> activities = MyApplication.getActivities();
                    if (activities != null && !activities.isEmpty()) {
                        for (Activity activity : activities) {
                            if (!(activity instanceof IndexActivity)) {
                                activity.finish();
                            }
                        }
                    }
                }).start();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Reports the FIDO outcome to the config named by code: fetches its field definition, rewrites
     * the Arguments entry of the resulting values with the outcome, then posts it. The hashMap
     * passed in holds the confirm request's values and is what SuccessActivity receives on
     * success.
     */
    private void fidoResult(String code, String orderID, HashMap<String, String> hashMap, int errorCode, String msg, boolean isCancel) {
        try {
            JSONObject object = new JSONObject(save.get(code));
            Log.w("jordan", "code = " + code);
            Log.w("jordan", "object = " + object);
            HashMap<String, String> request = new HashMap<>();
            JSONObject logInfo = new JSONObject();
            logInfo.put("程式代碼", "APP_ID_PLACEHOLDER");
            // Unlike the other requests, this one sends a fixed pass code instead of
            // save.getToken() and adds the saved account to the arguments.
            logInfo.put("免驗證通行碼", "PASSCODE_PLACEHOLDER");
            JSONObject arguments = new JSONObject();
            arguments.put("APP代碼", "APP_ID_PLACEHOLDER");
            arguments.put("自定功能代碼", object.getString("自定功能代碼"));
            arguments.put("帳號", save.getAccount());
            request.put("LoginInfo", logInfo.toString());
            request.put("Arguments", arguments.toString());
            new ApiTask(activity, "FTWS011B", request, json -> {
                // These views are built only to collect values; none is added to the layout.
                JSONArray array = json.getJSONObject("DataTable").getJSONArray("Row");
                ArrayList<View> views = new ArrayList<>(FuckingTool.init(activity, array));
                HashMap<String, String> values = new HashMap<>(FuckingTool.getValue(activity, views));
                String value = values.get("Arguments");
                // Without an Arguments value there is nothing to extend, so the report is skipped
                // and the screen stays as it is.
                if (TextUtils.isEmpty(value)) {
                    return;
                }
                JSONObject jsonObject = new JSONObject(value);
                // An empty message means success, giving 驗證結果 "1"; any message makes it "0". 失敗訊息
                // prefixes the code unless it is -1, so code 66203 with message "x" gives
                // "66203,x", while success gives "".
                jsonObject.put("驗證結果", TextUtils.isEmpty(msg) ? "1" : "0");
                jsonObject.put("失敗訊息", errorCode != -1 ? errorCode + "," + msg : msg);
                jsonObject.put("交易流水號", orderID);
                // 執行註銷 is added only for the unregister-related codes: "1" when the unregister
                // succeeded, "0" when it failed. In the failure path errorCode holds the
                // unregister's failCode, so the key appears only if that code is itself in this
                // list.
                switch (errorCode) {
                    case 66203:
                    case 66408:
                    case CGError.CG_ERROR_AUTHENTICATION_BASE_HAS_BEEN_CHANGED:
                    case CGError.CG_ERROR_AUTH_NOT_REGISTERED:
                    case CGError.CG_ERROR_NO_SUITABLE_AUTHENTICATOR:
                    case CGError.CG_ERROR_AUTHENTICATION_KEY_NOT_FOUND:
                        jsonObject.put("執行註銷", isCancel ? "0" : "1");
                        break;
                }
                values.put("Arguments", jsonObject.toString());
                // On a normal reply the confirmed values go to SuccessActivity under request code
                // 87.
                new ApiTask(activity, object.getString("函式url"), values, reply -> {
                    Intent intent = new Intent(activity, SuccessActivity.class);
                    intent.putExtra("hashMap", hashMap);
                    startActivityForResult(intent, 87);
                }).setFallback(reply -> {
                    // Routing depends on ExecuteFunc. The setting result stacks SettingActivity on
                    // top of IndexActivity, index_first opens IndexActivity without the isShow
                    // extra, and anything else opens it with isShow false.
                    String result = reply.optString("ExecuteFunc");
                    if (TextUtils.equals(result, getString(R.string.setting))) {
                        Intent intent = new Intent(activity, IndexActivity.class);
                        intent.putExtra("isShow", false);
                        startActivities(new Intent[]{intent, new Intent(activity, SettingActivity.class)});
                    } else if (TextUtils.equals(result, getString(R.string.index_first))) {
                        startActivity(new Intent(activity, IndexActivity.class));
                    } else if (TextUtils.equals(result, getString(R.string.index))) {
                        Intent intent = new Intent(activity, IndexActivity.class);
                        intent.putExtra("isShow", false);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(activity, IndexActivity.class);
                        intent.putExtra("isShow", false);
                        startActivity(intent);
                    }
                    // finishAffinity closes this screen and those below it in the task after the
                    // new screens have been started.
                    finishAffinity();
                }).start();
            }).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the request-code 87 screen closes this one, passing
        // RESULT_OK back to the caller.
        if (resultCode == RESULT_OK) {
            if (requestCode == 87) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is ignored on this screen
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no further ticks poll the server or update views of a destroyed
        // activity; the null check covers a destroy before setTimer ran.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
