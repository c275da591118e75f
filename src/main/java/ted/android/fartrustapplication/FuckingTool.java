/*
 * Builds form views from a JSON array of field descriptions, then checks and reads them back. init
 * and initDynamic walk the array in order, switch on each entry's "顯示控制項" code and return a flat
 * list of label and input views; the ids they assign encode each entry's index. checkValue walks
 * such a list and reports the first required field left empty. getValue turns the values into two
 * JSON strings, "LoginInfo" and "Arguments", chosen by each view's Tag(). addVisible and
 * addTextViewPin create small helper views that are constrained to an existing view inside a
 * ConstraintLayout.
 */
package ted.android.fartrustapplication;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.zxing.BarcodeFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers with no fields, so every piece of state lives in the views passed in
 * and returned.
 */
class FuckingTool {

    /**
     * Builds one or two views per JSON entry and appends them in array order. Labels and
     * display-only views get id i + 40010 and input views get id i + 78763, where i is the entry's
     * index, so a label and its input share i. For example, entry 3 yields ids 40013 and 78766.
     * When "控制項屬性" is "H", most cases skip their visible parts, but "T", "P", "SP", "O", "C", "L",
     * "LR" and "B" still add a view. A "顯示控制項" code not listed here adds nothing.
     */
    static ArrayList<View> init(final Context context, JSONArray jsonArray) {
        ArrayList<View> listView = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // The try wraps a single entry, so a missing or mistyped key drops only the rest of
            // that entry. Views already added for it, such as its label, stay in the list without
            // their input.
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // getString throws when "顯示控制項" is absent, so such an entry contributes no view at
                // all.
                switch (jsonObject.getString("顯示控制項")) {
                    // Picture list. A label comes first unless the entry is hidden. A horizontal
                    // or vertical recycler follows when "型態" is "IH" or "IV"; any other type
                    // yields only the label.
                    case "Q":
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            AppCompatTextView textView = new AppCompatTextView(context);
                            textView.setText(jsonObject.getString("參數名稱"));
                            textView.setId(i + 40010);
                            textView.setTag(jsonObject.getString("顯示控制項"));
                            listView.add(textView);
                        }
                        if (jsonObject.getString("型態").equals("IH")) {
                            FuckingRecyclerViewH image = new FuckingRecyclerViewH(context);
                            image.setLayoutManager(new LinearLayoutManager(context));
                            image.Hint(jsonObject.getString("參數提示"));
                            image.Must(jsonObject.getString("必須輸入"));
                            image.Tag(jsonObject.getString("所屬Tag"));
                            image.Name(jsonObject.getString("Tag名稱"));
                            // Both arrays start empty. checkValue and getValue later read the
                            // chosen files through getImageS().
                            image.setArray(new SparseArray<>(), new SparseArray<>());
                            image.Param(jsonObject.getString("參數名稱"));
                            image.setId(i + 78763);
                            listView.add(image);
                        } else if (jsonObject.getString("型態").equals("IV")) {
                            FuckingRecyclerViewV image = new FuckingRecyclerViewV(context);
                            image.setLayoutManager(new LinearLayoutManager(context));
                            image.Hint(jsonObject.getString("參數提示"));
                            image.Must(jsonObject.getString("必須輸入"));
                            image.Tag(jsonObject.getString("所屬Tag"));
                            image.Name(jsonObject.getString("Tag名稱"));
                            image.setArray(new SparseArray<>(), new SparseArray<>());
                            image.Param(jsonObject.getString("參數名稱"));
                            image.setId(i + 78763);
                            listView.add(image);
                        }
                        break;
                    case "T":
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            AppCompatTextView textView = new AppCompatTextView(context);
                            textView.setText(jsonObject.getString("參數名稱"));
                            textView.setId(i + 40010);
                            textView.setTag(jsonObject.getString("顯示控制項"));
                            listView.add(textView);
                        }
                        // The edit text is created even when "控制項屬性" is "H". A hidden field
                        // therefore still reaches getValue, which falls back to the field's
                        // Value() default when its text is empty.
                        FuckingEditText editText = new FuckingEditText(context);
                        // getInt throws when "輸入長度" is missing or not numeric. That drops this
                        // edit text but leaves the label added above it in the list.
                        editText.Length(jsonObject.getInt("輸入長度"));
                        editText.Hint(jsonObject.getString("參數提示"));
                        editText.Must(jsonObject.getString("必須輸入"));
                        editText.Tag(jsonObject.getString("所屬Tag"));
                        editText.Name(jsonObject.getString("Tag名稱"));
                        editText.Type(jsonObject.getString("型態"));
                        editText.Value(jsonObject.getString("預設値"));
                        editText.Zero(jsonObject.getString("不可為零"));
                        editText.Control(jsonObject.getString("控制項屬性"));
                        // optString makes "記住帳號註記" optional: a missing key gives an empty string
                        // instead of dropping the entry.
                        editText.Save(jsonObject.optString("記住帳號註記"));
                        editText.Param(jsonObject.getString("參數名稱"));
                        editText.setId(i + 78763);
                        // Keep the system autofill service away from these fields
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                            editText.setAutofillHints("");
                        }
                        // Only visible fields are prefilled, and only when the resolved default
                        // fits the length limit. For example, with "輸入長度" 10 a 12-character
                        // default leaves the field empty, yet getValue still sends that default if
                        // nothing is typed.
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            String tempString = MyTool.getDefault(context, jsonObject.getString("預設値"));
                            if (tempString.length() <= jsonObject.getInt("輸入長度")) {
                                editText.setText(tempString);
                            }
                        }
                        listView.add(editText);
                        break;
                    // "P" and "SP" build the same image picker; "SP" differs only by hiding the
                    // groupMulti group of the inflated layout.
                    case "P":
                    case "SP":
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            AppCompatTextView textView = new AppCompatTextView(context);
                            textView.setText(jsonObject.getString("參數名稱"));
                            textView.setId(i + 40010);
                            textView.setTag(jsonObject.getString("顯示控制項"));
                            listView.add(textView);
                        }
                        FuckingImageView image = new FuckingImageView(context);
                        image.Must(jsonObject.getString("必須輸入"));
                        image.Tag(jsonObject.getString("所屬Tag"));
                        image.Name(jsonObject.getString("Tag名稱"));
                        image.Type(jsonObject.getString("型態"));
                        image.Param(jsonObject.getString("參數名稱"));
                        image.setId(i + 78763);
                        // The layout is chosen by "型態". The groupMulti lookup below searches the
                        // picker's children, so it relies on one of these two layouts having been
                        // inflated.
                        if (image.Type().equals("IH")) {
                            // Inflating with a null parent leaves the root without layout params,
                            // so explicit MATCH_PARENT by WRAP_CONTENT params are supplied when
                            // adding it.
                            @SuppressLint("InflateParams") View imageH = View.inflate(context, R.layout.layout_image_horizontal, null);
                            image.addView(imageH, new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            AppCompatTextView textView = imageH.findViewById(R.id.textView);
                            textView.setText(jsonObject.getString("參數提示"));
                        } else if (image.Type().equals("IV")) {
                            @SuppressLint("InflateParams") View imageH = View.inflate(context, R.layout.layout_image_vertical, null);
                            image.addView(imageH, new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            AppCompatTextView textView = imageH.findViewById(R.id.textView);
                            textView.setText(jsonObject.getString("參數提示"));
                        }
                        Group group = image.findViewById(R.id.groupMulti);
                        group.setVisibility(TextUtils.equals(jsonObject.getString("顯示控制項"), "SP") ? View.GONE : View.VISIBLE);
                        listView.add(image);
                        break;
                    // Option group. Its choices come from the "代碼類別" code list passed to
                    // HashMap(), with "預設値" as the preset. getValue later maps the checked
                    // button's text back through that map.
                    case "O":
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            AppCompatTextView textView = new AppCompatTextView(context);
                            textView.setText(jsonObject.getString("參數名稱"));
                            textView.setId(i + 40010);
                            textView.setTag(jsonObject.getString("顯示控制項"));
                            listView.add(textView);
                        }
                        FuckingRadioGroup radioGroup = new FuckingRadioGroup(context);
                        radioGroup.Must(jsonObject.getString("必須輸入"));
                        radioGroup.Tag(jsonObject.getString("所屬Tag"));
                        radioGroup.Name(jsonObject.getString("Tag名稱"));
                        radioGroup.Preset(jsonObject.getString("預設値"));
                        radioGroup.HashMap(jsonObject.getString("代碼類別"));
                        radioGroup.Param(jsonObject.getString("參數名稱"));
                        radioGroup.setId(i + 78763);
                        listView.add(radioGroup);
                        break;
                    // A read-only text view paired with a button. The button carries the entry's
                    // code "S" as its tag and the field name as its text. Both are left out
                    // entirely when the entry is hidden. They share index i across the two
                    // offsets, so the button's id minus 78763 equals the text view's id minus
                    // 40010.
                    case "S":
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            FuckingTextView textView = new FuckingTextView(context);
                            textView.setBackgroundResource(R.drawable.disable_back);
                            textView.Hint(jsonObject.getString("參數提示"));
                            textView.Must(jsonObject.getString("必須輸入"));
                            textView.Tag(jsonObject.getString("所屬Tag"));
                            textView.Name(jsonObject.getString("Tag名稱"));
                            textView.setTag("");
                            textView.setId(i + 40010);
                            textView.Param(jsonObject.getString("參數名稱"));
                            listView.add(textView);

                            // Added after the text view, so the list holds the text view first and
                            // then its button.
                            AppCompatButton button = new AppCompatButton(context);
                            button.setBackgroundResource(R.drawable.sub_solid_round);
                            button.setTag(jsonObject.getString("顯示控制項"));
                            button.setText(jsonObject.getString("參數名稱"));
                            button.setId(i + 78763);
                            listView.add(button);
                        }
                        break;
                    // The checkbox exists only when visible, so a hidden checkbox sends nothing.
                    // Unlike other inputs it takes the 40010 offset.
                    case "K":
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            FuckingCheckBox checkbox = new FuckingCheckBox(context);
                            checkbox.setText(jsonObject.getString("參數名稱"));
                            checkbox.Tag(jsonObject.getString("所屬Tag"));
                            checkbox.Name(jsonObject.getString("Tag名稱"));
                            checkbox.setId(i + 40010);
                            listView.add(checkbox);
                        }
                        break;
                    // Text-only entries. Unlike most cases, the view is always added and is hidden
                    // with GONE when the entry is "H". "LR" gives red text and "L" dark gray; "型態"
                    // "M" allows multiple lines.
                    case "L":
                    case "LR":
                        AppCompatTextView linkView = new AppCompatTextView(context);
                        String linkString = jsonObject.getString("預設値");
                        // Occurrences of the R.string.enter marker become real line breaks, before
                        // both plain display and JSON parsing.
                        if (linkString.contains(context.getString(R.string.enter))) {
                            linkString = linkString.replace(context.getString(R.string.enter), "\n");
                        }
                        // A value containing the quoted key "LK" is parsed as a JSON object. Its
                        // "content" is the full text and its "LK" is the substring to make
                        // clickable.
                        if (linkString.contains("\"LK\"")) {
                            JSONObject linkJson = new JSONObject(linkString);
                            String content = linkJson.getString("content");
                            String value = linkJson.getString("LK");
                            SpannableStringBuilder spb = new SpannableStringBuilder(content);
                            // Tapping the span opens AnnounceActivity with fixed extras. The span
                            // paints its own text red whatever color the rest of the view uses.
                            ClickableSpan clickableSpan = new ClickableSpan() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(context, AnnounceActivity.class);
                                    intent.putExtra("string", "聲明條款_進件");
                                    intent.putExtra("isApply", true);
                                    context.startActivity(intent);
                                }

                                @Override
                                public void updateDrawState(TextPaint ds) {
                                    super.updateDrawState(ds);
                                    ds.setColor(Color.RED);
                                }
                            };
                            spb.setSpan(clickableSpan, content.indexOf(value), content.indexOf(value) + value.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            linkView.setText(spb);
                            // Without LinkMovementMethod the clickable span would still be drawn
                            // but would not receive taps.
                            linkView.setMovementMethod(LinkMovementMethod.getInstance());
                        } else {
                            linkView.setText(linkString);
                        }
                        linkView.setTextColor(TextUtils.equals(jsonObject.getString("顯示控制項"), "LR") ? Color.RED : Color.DKGRAY);
                        linkView.setTag(jsonObject.getString("顯示控制項"));
                        linkView.setSingleLine(!TextUtils.equals(jsonObject.getString("型態"), "M"));
                        linkView.setId(i + 40010);
                        linkView.setVisibility(jsonObject.getString("控制項屬性").equals("H") ? View.GONE : View.VISIBLE);
                        // A second, keyed tag holds "Tag名稱", while the plain tag keeps the control
                        // code.
                        linkView.setTag(R.id.tag, jsonObject.getString("Tag名稱"));
                        listView.add(linkView);
                        break;
                    // Buttons are always added and hidden with GONE when "H". "觸發執行功能代碼" is read
                    // with optString, so a missing key gives an empty trigger instead of dropping
                    // the entry.
                    case "B":
                        FuckingButton button = new FuckingButton(context);
                        button.Name(jsonObject.getString("Tag名稱"));
                        button.Code(jsonObject.getString("代碼類別"));
                        button.Value(jsonObject.getString("預設値"));
                        button.Hint(jsonObject.getString("參數提示"));
                        button.setTrigger(jsonObject.optString("觸發執行功能代碼"));
                        button.setId(i + 78763);
                        button.setVisibility(jsonObject.getString("控制項屬性").equals("H") ? View.GONE : View.VISIBLE);
                        listView.add(button);
                        break;
                    // The signature pad starts disabled and is paired with a button labelled by
                    // "參數名稱". getValue sends the pad's image only when it holds a bitmap.
                    case "W":
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            SignBoard board = new SignBoard(context);
                            board.setBackgroundResource(R.drawable.sub_stroke_round);
                            board.Must(jsonObject.getString("必須輸入"));
                            board.Tag(jsonObject.getString("所屬Tag"));
                            board.Name(jsonObject.getString("Tag名稱"));
                            board.setId(i + 40010);
                            board.setEnabled(false);
                            board.Param(jsonObject.getString("參數名稱"));
                            listView.add(board);
                            AppCompatButton button1 = new AppCompatButton(context);
                            button1.setBackgroundResource(R.drawable.sub_solid_round);
                            button1.setTag(jsonObject.getString("顯示控制項"));
                            button1.setText(jsonObject.getString("參數名稱"));
                            button1.setId(i + 78763);
                            listView.add(button1);
                        }
                        break;
                    // Drop-down. "動態欄位Tag" goes both to setDynamic and to the my_tag key. It is
                    // read with getString, so it is never null, which means a spinner hidden with
                    // GONE is skipped by getValue and checkValue.
                    case "C":
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            AppCompatTextView textView1 = new AppCompatTextView(context);
                            textView1.setText(jsonObject.getString("參數名稱"));
                            textView1.setId(i + 40010);
                            textView1.setTag(jsonObject.getString("顯示控制項"));
                            listView.add(textView1);
                        }
                        FuckingSpinner spinner1 = new FuckingSpinner(context);
                        spinner1.setBackgroundResource(R.drawable.spinner_background);
                        spinner1.Must(jsonObject.getString("必須輸入"));
                        spinner1.Tag(jsonObject.getString("所屬Tag"));
                        spinner1.Name(jsonObject.getString("Tag名稱"));
                        spinner1.Preset(jsonObject.getString("預設値"));
                        spinner1.HashMap(jsonObject.getString("代碼類別"));
                        spinner1.Param(jsonObject.getString("參數名稱"));
                        spinner1.setId(i + 78763);
                        spinner1.setDynamic(jsonObject.getString("動態欄位Tag"));
                        spinner1.setTag(R.id.my_tag, jsonObject.getString("動態欄位Tag"));
                        listView.add(spinner1);
                        break;
                    // Renders "預設値" as a Code 39 barcode; "QCD" below renders it as a QR code.
                    // Both are display only and are not read by getValue.
                    case "BCD":
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            FuckingQRView qrView = new FuckingQRView(context);
                            qrView.init(BarcodeFormat.CODE_39, jsonObject.getString("預設値"));
                            qrView.setId(i + 40010);
                            listView.add(qrView);
                        }
                        break;
                    case "QCD":
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            FuckingQRView qrView = new FuckingQRView(context);
                            qrView.init(BarcodeFormat.QR_CODE, jsonObject.getString("預設値"));
                            qrView.setId(i + 40010);
                            listView.add(qrView);
                        }
                        break;
                    case "TM":
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            FuckingCountDown countDown = new FuckingCountDown(context);
                            // optInt yields 0 when "預設値" is missing or not numeric.
                            countDown.setTime(jsonObject.optInt("預設値"));
                            countDown.setId(i + 40010);
                            listView.add(countDown);
                        }
                        break;
                    // The switch is enabled unless "控制項屬性" is "R". "參數名稱" goes to Name() and
                    // "Tag名稱" to setTabName. getValue keys the switch's value by that tab name.
                    case "SWT":
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            FuckingSwitch swt = new FuckingSwitch(context);
                            swt.Tag(jsonObject.getString("所屬Tag"));
                            swt.setTabName(jsonObject.getString("Tag名稱"));
                            swt.Name(jsonObject.getString("參數名稱"));
                            swt.setCode(jsonObject.optString("觸發執行功能代碼"));
                            swt.setId(i + 40010);
                            swt.setEnabled(!TextUtils.equals(jsonObject.getString("控制項屬性"), "R"));
                            listView.add(swt);
                        }
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return listView;
    }

    /**
     * Same building scheme for fields that depend on a trigger value. Labels get id i + 7216 and
     * inputs get id i + 6853. Every view stores the entry's "觸發欄位值" under R.id.my_tag, and
     * optString turns a missing key into an empty string. my_tag is therefore never null here, so
     * any of these views set to GONE is left out of getValue and checkValue. There is no "Q", "LR"
     * or "TM" case, and "L" and "B" create nothing when hidden.
     */
    static ArrayList<View> initDynamic(final Context context, JSONArray jsonArray) {
        ArrayList<View> listView = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                switch (jsonObject.getString("顯示控制項")) {
                    case "T":
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            AppCompatTextView textView = new AppCompatTextView(context);
                            textView.setText(jsonObject.getString("參數名稱"));
                            textView.setId(i + 7216);
                            textView.setTag(jsonObject.getString("顯示控制項"));
                            textView.setTag(R.id.my_tag, jsonObject.optString("觸發欄位值"));
                            listView.add(textView);
                        }
                        // As in init, the edit text exists even for hidden entries. It takes the
                        // same length check and prefill rule below.
                        FuckingEditText editText = new FuckingEditText(context);
                        editText.Length(jsonObject.getInt("輸入長度"));
                        editText.Hint(jsonObject.getString("參數提示"));
                        editText.Must(jsonObject.getString("必須輸入"));
                        editText.Tag(jsonObject.getString("所屬Tag"));
                        editText.Name(jsonObject.getString("Tag名稱"));
                        editText.Type(jsonObject.getString("型態"));
                        editText.Value(jsonObject.getString("預設値"));
                        editText.Zero(jsonObject.getString("不可為零"));
                        editText.Control(jsonObject.getString("控制項屬性"));
                        editText.Save(jsonObject.optString("記住帳號註記"));
                        editText.Param(jsonObject.getString("參數名稱"));
                        editText.setId(i + 6853);
                        editText.setTag(R.id.my_tag, jsonObject.optString("觸發欄位值"));
                        // Keep the system autofill service away from these fields
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                            editText.setAutofillHints("");
                        }
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            String tempString = MyTool.getDefault(context, jsonObject.getString("預設値"));
                            if (tempString.length() <= jsonObject.getInt("輸入長度")) {
                                editText.setText(tempString);
                            }
                        }
                        listView.add(editText);
                        break;
                    case "P":
                    case "SP":
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            AppCompatTextView textView = new AppCompatTextView(context);
                            textView.setText(jsonObject.getString("參數名稱"));
                            textView.setId(i + 7216);
                            textView.setTag(jsonObject.getString("顯示控制項"));
                            textView.setTag(R.id.my_tag, jsonObject.optString("觸發欄位值"));
                            listView.add(textView);
                        }
                        // The image picker follows the same layout and "SP" rules as in init, and
                        // additionally stores the trigger value.
                        FuckingImageView image = new FuckingImageView(context);
                        image.Must(jsonObject.getString("必須輸入"));
                        image.Tag(jsonObject.getString("所屬Tag"));
                        image.Name(jsonObject.getString("Tag名稱"));
                        image.Type(jsonObject.getString("型態"));
                        image.Param(jsonObject.getString("參數名稱"));
                        image.setId(i + 6853);
                        image.setTag(R.id.my_tag, jsonObject.optString("觸發欄位值"));
                        if (image.Type().equals("IH")) {
                            @SuppressLint("InflateParams") View imageH = View.inflate(context, R.layout.layout_image_horizontal, null);
                            image.addView(imageH, new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            AppCompatTextView textView = imageH.findViewById(R.id.textView);
                            textView.setText(jsonObject.getString("參數提示"));
                        } else if (image.Type().equals("IV")) {
                            @SuppressLint("InflateParams") View imageH = View.inflate(context, R.layout.layout_image_vertical, null);
                            image.addView(imageH, new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            AppCompatTextView textView = imageH.findViewById(R.id.textView);
                            textView.setText(jsonObject.getString("參數提示"));
                        }
                        Group group = image.findViewById(R.id.groupMulti);
                        group.setVisibility(TextUtils.equals(jsonObject.getString("顯示控制項"), "SP") ? View.GONE : View.VISIBLE);
                        listView.add(image);
                        break;
                    case "O":
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            AppCompatTextView textView = new AppCompatTextView(context);
                            textView.setText(jsonObject.getString("參數名稱"));
                            textView.setId(i + 7216);
                            textView.setTag(jsonObject.getString("顯示控制項"));
                            textView.setTag(R.id.my_tag, jsonObject.optString("觸發欄位值"));
                            listView.add(textView);
                        }
                        FuckingRadioGroup radioGroup = new FuckingRadioGroup(context);
                        radioGroup.Must(jsonObject.getString("必須輸入"));
                        radioGroup.Tag(jsonObject.getString("所屬Tag"));
                        radioGroup.Name(jsonObject.getString("Tag名稱"));
                        radioGroup.Preset(jsonObject.getString("預設値"));
                        radioGroup.HashMap(jsonObject.getString("代碼類別"));
                        radioGroup.Param(jsonObject.getString("參數名稱"));
                        radioGroup.setId(i + 6853);
                        radioGroup.setTag(R.id.my_tag, jsonObject.optString("觸發欄位值"));
                        listView.add(radioGroup);
                        break;
                    case "K":
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            FuckingCheckBox checkbox = new FuckingCheckBox(context);
                            checkbox.setText(jsonObject.getString("參數名稱"));
                            checkbox.Tag(jsonObject.getString("所屬Tag"));
                            checkbox.Name(jsonObject.getString("Tag名稱"));
                            checkbox.setId(i + 7216);
                            checkbox.setTag(R.id.my_tag, jsonObject.optString("觸發欄位值"));
                            listView.add(checkbox);
                        }
                        break;
                    // Plain text only: there is no "LK" link parsing here, though the line-break
                    // marker is still replaced.
                    case "L":
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            AppCompatTextView textView = new AppCompatTextView(context);
                            String tempString = jsonObject.getString("預設値");
                            if (tempString.contains(context.getString(R.string.enter))) {
                                tempString = tempString.replace(context.getString(R.string.enter), "\n");
                            }
                            textView.setText(tempString);
                            textView.setTag(jsonObject.getString("顯示控制項"));
                            textView.setSingleLine(!TextUtils.equals(jsonObject.getString("型態"), "M"));
                            textView.setId(i + 7216);
                            textView.setTag(R.id.my_tag, jsonObject.optString("觸發欄位值"));
                            listView.add(textView);
                        }
                        break;
                    // Unlike init, a hidden button is not created at all.
                    case "B":
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            FuckingButton button = new FuckingButton(context);
                            button.Name(jsonObject.getString("Tag名稱"));
                            button.Code(jsonObject.getString("代碼類別"));
                            button.Value(jsonObject.getString("預設値"));
                            button.Hint(jsonObject.getString("參數提示"));
                            button.setId(i + 6853);
                            button.setTag(R.id.my_tag, jsonObject.optString("觸發欄位值"));
                            button.setTrigger(jsonObject.optString("觸發執行功能代碼"));
                            listView.add(button);
                        }
                        break;
                    case "W":
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            SignBoard board = new SignBoard(context);
                            board.setBackgroundResource(R.drawable.sub_stroke_round);
                            board.Must(jsonObject.getString("必須輸入"));
                            board.Tag(jsonObject.getString("所屬Tag"));
                            board.Name(jsonObject.getString("Tag名稱"));
                            board.setId(i + 7216);
                            board.setEnabled(false);
                            board.Param(jsonObject.getString("參數名稱"));
                            board.setTag(R.id.my_tag, jsonObject.optString("觸發欄位值"));
                            listView.add(board);
                            AppCompatButton button1 = new AppCompatButton(context);
                            button1.setBackgroundResource(R.drawable.sub_solid_round);
                            button1.setTag(jsonObject.getString("顯示控制項"));
                            button1.setTag(R.id.my_tag, jsonObject.optString("觸發欄位值"));
                            button1.setText(jsonObject.getString("參數名稱"));
                            button1.setId(i + 6853);
                            listView.add(button1);
                        }
                        break;
                    case "C":
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            AppCompatTextView textView1 = new AppCompatTextView(context);
                            textView1.setText(jsonObject.getString("參數名稱"));
                            textView1.setId(i + 7216);
                            textView1.setTag(jsonObject.getString("顯示控制項"));
                            textView1.setTag(R.id.my_tag, jsonObject.optString("觸發欄位值"));
                            listView.add(textView1);
                        }
                        // my_tag holds "觸發欄位值" here instead of "動態欄位Tag" as in init, while
                        // setDynamic still receives "動態欄位Tag".
                        FuckingSpinner spinner1 = new FuckingSpinner(context);
                        spinner1.setBackgroundResource(R.drawable.spinner_background);
                        spinner1.Must(jsonObject.getString("必須輸入"));
                        spinner1.Tag(jsonObject.getString("所屬Tag"));
                        spinner1.Name(jsonObject.getString("Tag名稱"));
                        spinner1.Preset(jsonObject.getString("預設値"));
                        spinner1.HashMap(jsonObject.getString("代碼類別"));
                        spinner1.Param(jsonObject.getString("參數名稱"));
                        spinner1.setId(i + 6853);
                        spinner1.setDynamic(jsonObject.getString("動態欄位Tag"));
                        spinner1.setTag(R.id.my_tag, jsonObject.optString("觸發欄位值"));
                        listView.add(spinner1);
                        break;
                    case "BCD":
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            FuckingQRView qrView = new FuckingQRView(context);
                            qrView.init(BarcodeFormat.CODE_39, jsonObject.getString("預設値"));
                            qrView.setId(i + 7216);
                            qrView.setTag(R.id.my_tag, jsonObject.optString("觸發欄位值"));
                            listView.add(qrView);
                        }
                        break;
                    case "QCD":
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            FuckingQRView qrView = new FuckingQRView(context);
                            qrView.init(BarcodeFormat.QR_CODE, jsonObject.getString("預設値"));
                            qrView.setId(i + 7216);
                            qrView.setTag(R.id.my_tag, jsonObject.optString("觸發欄位值"));
                            listView.add(qrView);
                        }
                        break;
                    case "SWT":
                        if (!jsonObject.getString("控制項屬性").equals("H")) {
                            FuckingSwitch swt = new FuckingSwitch(context);
                            swt.Tag(jsonObject.getString("所屬Tag"));
                            swt.setTabName(jsonObject.getString("Tag名稱"));
                            swt.Name(jsonObject.getString("參數名稱"));
                            swt.setCode(jsonObject.optString("觸發執行功能代碼"));
                            swt.setId(i + 7216);
                            swt.setTag(R.id.my_tag, jsonObject.optString("觸發欄位值"));
                            swt.setEnabled(!TextUtils.equals(jsonObject.getString("控制項屬性"), "R"));
                            listView.add(swt);
                        }
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return listView;
    }

    /**
     * Returns a 28 dp eye toggle for a password field. The caller must add it to the same
     * ConstraintLayout as editText, and editText needs a real id because the toggle is pinned to
     * its top, bottom and end. Margins are 8, 8, 16 and 8 dp for start, top, end and bottom.
     * Checking the toggle switches the field to plain text and unchecking switches it back to
     * password input. Until the first change the field keeps whatever input type it already had.
     */
    static ToggleButton addVisible(final Context context, AppCompatEditText editText) {
        final ToggleButton button = new ToggleButton(context);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(MyTool.density(context, 28), MyTool.density(context, 28));
        params.topToTop = editText.getId();
        params.bottomToBottom = editText.getId();
        params.endToEnd = editText.getId();
        final int margin = MyTool.density(context, 8);
        params.setMargins(margin, margin, margin * 2, margin);
        button.setLayoutParams(params);
        // Clearing all three texts keeps ToggleButton's default on and off labels from drawing
        // over the icon.
        button.setText(null);
        button.setTextOn(null);
        button.setTextOff(null);
        // The toggle starts unchecked, so this icon matches the initial state; the listener runs
        // only on later changes.
        button.setBackgroundResource(R.mipmap.baseline_visibility_off_black_48);
        button.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                button.setBackgroundResource(R.mipmap.baseline_visibility_black_48);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                button.setBackgroundResource(R.mipmap.baseline_visibility_off_black_48);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });
        // Reserve room at the end of the field for the toggle once it has been measured
        button.post(() -> editText.setPadding(editText.getPaddingStart(), editText.getPaddingTop(), editText.getPaddingEnd() + button.getWidth(), editText.getPaddingBottom()));
        // The posted padding change runs after layout, when getWidth() is the toggle's measured
        // width. It adds that width to the existing end padding, so calling this twice for one
        // field adds the width twice.
        return button;
    }

    /**
     * Places a pin image just after the text's last character. The text is measured with the
     * view's own paint, and the pin is pinned to the view's start with a start margin of that
     * width plus MyTool.density(context, 4). It is centered vertically by its top and bottom
     * constraints. For example, text measuring 120 px with the density call returning 8 gives a
     * 128 px margin. The width is measured once, so later text changes don't move the pin.
     */
    static AppCompatImageView addTextViewPin(Context context, AppCompatTextView textView) {
        float textWidth = textView.getPaint().measureText(textView.getText().toString());
        AppCompatImageView imageView = new AppCompatImageView(context);
        imageView.setBackgroundResource(R.drawable.pin);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topToTop = textView.getId();
        params.bottomToBottom = textView.getId();
        params.startToStart = textView.getId();
        params.setMarginStart((int) (textWidth + MyTool.density(context, 4)));
        imageView.setLayoutParams(params);
        return imageView;
    }

    /**
     * Collects values into two JSON objects, chosen by each view's Tag() being "LoginInfo" or
     * "Arguments"; any other Tag() is ignored. Keys come from Name(), except for switches, which
     * use getTabName(). A later view with the same key overwrites an earlier one. The result
     * always holds both keys, each "{}" when nothing matched. A non-cancelable progress dialog is
     * shown while the loop runs on the calling thread.
     */
    static HashMap<String, String> getValue(Context context, ArrayList<View> listView) throws JSONException {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.uploading);
        dialog.setMessage(context.getString(R.string.please_wait));
        dialog.show();
        HashMap<String, String> hashMap = new HashMap<>();
        JSONObject loginInfo = new JSONObject();
        JSONObject arguments = new JSONObject();
        for (View view : listView) {
            if (view instanceof FuckingEditText) {
                FuckingEditText editText = (FuckingEditText) view;
                // Every branch shares this skip rule: a view is left out only when it carries a
                // my_tag value and is GONE. Views from init other than the spinner get no my_tag
                // from this code, so hiding them alone does not stop their values from being sent.
                if (editText.getTag(R.id.my_tag) != null && editText.getVisibility() == View.GONE) {
                    continue;
                }
                if (editText.Tag().equals("LoginInfo")) {
                    // An empty field sends its configured default instead, and both paths go
                    // through MyTool.getDefault. This is how hidden "H" fields from init, which
                    // are never prefilled, still submit a value.
                    if (TextUtils.isEmpty(editText.getText())) {
                        loginInfo.put(editText.Name(), MyTool.getDefault(context, editText.Value()));
                    } else {
                        loginInfo.put(editText.Name(), MyTool.getDefault(context, MyTool.getText(editText)));
                    }
                } else if (editText.Tag().equals("Arguments")) {
                    if (TextUtils.isEmpty(editText.getText())) {
                        arguments.put(editText.Name(), MyTool.getDefault(context, editText.Value()));
                    } else {
                        arguments.put(editText.Name(), MyTool.getDefault(context, MyTool.getText(editText)));
                    }
                }
            } else if (view instanceof FuckingImageView) {
                FuckingImageView imageView = (FuckingImageView) view;
                if (imageView.getTag(R.id.my_tag) != null && imageView.getVisibility() == View.GONE) {
                    continue;
                }
                // With no chosen file, no key is written at all, not even an empty string.
                if (imageView.File() != null) {
                    if (imageView.Tag().equals("LoginInfo")) {
                        loginInfo.put(imageView.Name(), MyTool.toBase64(context, imageView.File(), imageView.Must()));
                    } else if (imageView.Tag().equals("Arguments")) {
                        arguments.put(imageView.Name(), MyTool.toBase64(context, imageView.File(), imageView.Must()));
                    }
                }
            } else if (view instanceof FuckingRecyclerViewH) {
                FuckingRecyclerViewH recyclerViewH = (FuckingRecyclerViewH) view;
                if (recyclerViewH.getTag(R.id.my_tag) != null && recyclerViewH.getVisibility() == View.GONE) {
                    continue;
                }
                JSONArray jsonArray = new JSONArray();
                SparseArray<File> sparseArrayS = recyclerViewH.getImageS();
                // An empty list writes no key. Otherwise each file is base64 encoded with the
                // Must() flag, and the whole list goes in as a JSON array instead of a string.
                if (sparseArrayS.size() != 0) {
                    // Files are read by key 0 through size − 1, so the image list is expected to
                    // be keyed consecutively from 0.
                    for (int j = 0; j < sparseArrayS.size(); j++) {
                        jsonArray.put(MyTool.toBase64(context, sparseArrayS.get(j), recyclerViewH.Must()));
                    }
                    if (recyclerViewH.Tag().equals("LoginInfo")) {
                        loginInfo.put(recyclerViewH.Name(), jsonArray);
                    } else if (recyclerViewH.Tag().equals("Arguments")) {
                        arguments.put(recyclerViewH.Name(), jsonArray);
                    }
                }
            } else if (view instanceof FuckingRecyclerViewV) {
                FuckingRecyclerViewV recyclerViewV = (FuckingRecyclerViewV) view;
                if (recyclerViewV.getTag(R.id.my_tag) != null && recyclerViewV.getVisibility() == View.GONE) {
                    continue;
                }
                JSONArray jsonArray = new JSONArray();
                SparseArray<File> sparseArrayS = recyclerViewV.getImageS();
                if (sparseArrayS.size() != 0) {
                    for (int j = 0; j < sparseArrayS.size(); j++) {
                        jsonArray.put(MyTool.toBase64(context, sparseArrayS.get(j), recyclerViewV.Must()));
                    }
                    if (recyclerViewV.Tag().equals("LoginInfo")) {
                        loginInfo.put(recyclerViewV.Name(), jsonArray);
                    } else if (recyclerViewV.Tag().equals("Arguments")) {
                        arguments.put(recyclerViewV.Name(), jsonArray);
                    }
                }
            } else if (view instanceof FuckingSpinner) {
                FuckingSpinner spinner = (FuckingSpinner) view;
                if (spinner.getTag(R.id.my_tag) != null && spinner.getVisibility() == View.GONE) {
                    continue;
                }
                // Without a code map, the preset is sent as is. With one, the selected item's
                // display text is looked up in the map, so the mapped code is sent instead of the
                // label.
                if (spinner.HashMap() == null || spinner.HashMap().isEmpty()) {
                    if (spinner.Tag().equals("LoginInfo")) {
                        loginInfo.put(spinner.Name(), spinner.Preset());
                    } else if (spinner.Tag().equals("Arguments")) {
                        arguments.put(spinner.Name(), spinner.Preset());
                    }
                } else {
                    String value = new LinkedHashMap<>(spinner.HashMap()).get(spinner.getSelectedItem().toString());
                    if (spinner.Tag().equals("LoginInfo")) {
                        loginInfo.put(spinner.Name(), value);
                    } else if (spinner.Tag().equals("Arguments")) {
                        arguments.put(spinner.Name(), value);
                    }
                }
            } else if (view instanceof FuckingCheckBox) {
                FuckingCheckBox checkBox = (FuckingCheckBox) view;
                if (checkBox.getTag(R.id.my_tag) != null && checkBox.getVisibility() == View.GONE) {
                    continue;
                }
                if (checkBox.Tag().equals("LoginInfo")) {
                    // Checkboxes send "Y" or "N"; switches further down send "1" or "0".
                    loginInfo.put(checkBox.Name(), checkBox.isChecked() ? "Y" : "N");
                } else if (checkBox.Tag().equals("Arguments")) {
                    arguments.put(checkBox.Name(), checkBox.isChecked() ? "Y" : "N");
                }
            } else if (view instanceof FuckingTextView) {
                FuckingTextView textView = (FuckingTextView) view;
                if (textView.getTag(R.id.my_tag) != null && textView.getVisibility() == View.GONE) {
                    continue;
                }
                if (textView.Tag().equals("LoginInfo")) {
                    // The shown text is sent verbatim, including an empty string.
                    loginInfo.put(textView.Name(), textView.getText().toString());
                } else if (textView.Tag().equals("Arguments")) {
                    arguments.put(textView.Name(), textView.getText().toString());
                }
            } else if (view instanceof SignBoard) {
                SignBoard signBoard = (SignBoard) view;
                if (signBoard.getTag(R.id.my_tag) != null && signBoard.getVisibility() == View.GONE) {
                    continue;
                }
                // Presence is tested with Bitmap(), and the image from getBitmap() is compressed
                // and then base64 encoded. Any exception while encoding leaves this key out
                // instead of failing the whole collection.
                if (signBoard.Bitmap() != null) {
                    if (signBoard.Tag().equals("LoginInfo")) {
                        try {
                            loginInfo.put(signBoard.Name(), MyTool.toBase64(context, MyTool.compressImage(context, signBoard.getBitmap(), true), signBoard.Must()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (signBoard.Tag().equals("Arguments")) {
                        try {
                            arguments.put(signBoard.Name(), MyTool.toBase64(context, MyTool.compressImage(context, signBoard.getBitmap(), true), signBoard.Must()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (view instanceof FuckingRadioGroup) {
                FuckingRadioGroup radioGroup = (FuckingRadioGroup) view;
                if (radioGroup.getTag(R.id.my_tag) != null && radioGroup.getVisibility() == View.GONE) {
                    continue;
                }
                if (radioGroup.HashMap() == null || radioGroup.HashMap().isEmpty()) {
                    if (radioGroup.Tag().equals("LoginInfo")) {
                        loginInfo.put(radioGroup.Name(), radioGroup.Preset());
                    } else if (radioGroup.Tag().equals("Arguments")) {
                        arguments.put(radioGroup.Name(), radioGroup.Preset());
                    }
                } else {
                    // The checked button's text is looked up in a copy of the code map; selected
                    // stays an empty string when no button is checked.
                    LinkedHashMap<?, ?> copyMap = new LinkedHashMap<>(radioGroup.HashMap());
                    String selected = "";
                    for (int j = 0; j < radioGroup.getChildCount(); j++) {
                        if (radioGroup.getChildAt(j) instanceof AppCompatRadioButton) {
                            AppCompatRadioButton button = (AppCompatRadioButton) radioGroup.getChildAt(j);
                            if (button.isChecked()) {
                                selected = (String) copyMap.get(button.getText().toString());
                                break;
                            }
                        }
                    }
                    if (radioGroup.Tag().equals("LoginInfo")) {
                        loginInfo.put(radioGroup.Name(), selected);
                    } else if (radioGroup.Tag().equals("Arguments")) {
                        arguments.put(radioGroup.Name(), selected);
                    }
                }
            } else if (view instanceof FuckingSwitch) {
                FuckingSwitch swt = (FuckingSwitch) view;
                if (swt.getTag(R.id.my_tag) != null && swt.getVisibility() == View.GONE) {
                    continue;
                }
                // Keyed by getTabName(), which init fills from "Tag名稱", while the other views are
                // keyed by Name().
                if (swt.Tag().equals("LoginInfo")) {
                    try {
                        loginInfo.put(swt.getTabName(), swt.isChecked() ? "1" : "0");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (swt.Tag().equals("Arguments")) {
                    try {
                        arguments.put(swt.getTabName(), swt.isChecked() ? "1" : "0");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Each object is serialized here, so callers receive two strings, not JSON objects.
        hashMap.put("LoginInfo", loginInfo.toString());
        hashMap.put("Arguments", arguments.toString());
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        return hashMap;
    }

    /**
     * Returns true as soon as one visible field fails its rule, after showing a single dialog that
     * names that field's Param(). Returns false when every field passes or the list is empty.
     * Views are checked in list order, so the first failing field is the one reported. The
     * my_tag-and-GONE skip rule matches getValue; checkboxes and switches have no rule.
     */
    static boolean checkValue(final Context context, ArrayList<View> listView) {
        boolean isEmpty = false;
        for (View view : listView) {
            if (view instanceof FuckingEditText) {
                FuckingEditText editText = (FuckingEditText) view;
                if (editText.getTag(R.id.my_tag) != null && editText.getVisibility() == View.GONE) {
                    continue;
                }
                // A required field passes when either its typed text or its resolved default is
                // non-empty, which matches the fallback getValue uses. The zero check runs only
                // when this first test does not fail.
                if (editText.Must() && TextUtils.isEmpty(editText.getText()) && TextUtils.isEmpty(MyTool.getDefault(context, editText.Value()))) {
                    MyTool.showDialog(context, context.getString(R.string.not_empty, editText.Param()), true, null);
                    isEmpty = true;
                    break;
                } else if (editText.Zero()) {
                    try {
                        // Text that does not parse as an integer, including empty text, throws and
                        // is swallowed. Only a value that parses to 0, such as "0" or "000", is
                        // rejected.
                        if (Integer.parseInt(MyTool.getText(editText)) == 0) {
                            MyTool.showDialog(context, context.getString(R.string.not_zero, editText.Param()), true, null);
                            isEmpty = true;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (view instanceof FuckingImageView) {
                FuckingImageView imageView = (FuckingImageView) view;
                if (imageView.getTag(R.id.my_tag) != null && imageView.getVisibility() == View.GONE) {
                    continue;
                }
                if (imageView.Must() && imageView.File() == null) {
                    MyTool.showDialog(context, context.getString(R.string.not_pic, imageView.Param()), true, null);
                    isEmpty = true;
                    break;
                }
            } else if (view instanceof FuckingRecyclerViewH) {
                FuckingRecyclerViewH recyclerViewH = (FuckingRecyclerViewH) view;
                if (recyclerViewH.getTag(R.id.my_tag) != null && recyclerViewH.getVisibility() == View.GONE) {
                    continue;
                }
                SparseArray<File> sparseArrayS = recyclerViewH.getImageS();
                // A required picture list fails only when no file has been stored at all.
                if (recyclerViewH.Must() && sparseArrayS.size() == 0) {
                    MyTool.showDialog(context, context.getString(R.string.not_pic, recyclerViewH.Param()), true, null);
                    isEmpty = true;
                    break;
                }
            } else if (view instanceof FuckingRecyclerViewV) {
                FuckingRecyclerViewV recyclerViewV = (FuckingRecyclerViewV) view;
                if (recyclerViewV.getTag(R.id.my_tag) != null && recyclerViewV.getVisibility() == View.GONE) {
                    continue;
                }
                SparseArray<File> sparseArrayS = recyclerViewV.getImageS();
                if (recyclerViewV.Must() && sparseArrayS.size() == 0) {
                    MyTool.showDialog(context, context.getString(R.string.not_pic, recyclerViewV.Param()), true, null);
                    isEmpty = true;
                    break;
                }
            } else if (view instanceof FuckingSpinner) {
                FuckingSpinner spinner = (FuckingSpinner) view;
                if (spinner.getTag(R.id.my_tag) != null && spinner.getVisibility() == View.GONE) {
                    continue;
                }
                // Position 0 counts as no choice, so the first spinner item acts as a placeholder
                // that a required field must move away from.
                if (spinner.Must() && spinner.getSelectedItemPosition() == 0) {
                    MyTool.showDialog(context, context.getString(R.string.not_empty, spinner.Param()), true, null);
                    isEmpty = true;
                    break;
                }
            } else if (view instanceof FuckingTextView) {
                FuckingTextView textView = (FuckingTextView) view;
                if (textView.getTag(R.id.my_tag) != null && textView.getVisibility() == View.GONE) {
                    continue;
                }
                // This is the read-only text view from the "S" case. init never sets its text, so
                // a required one passes only once its text has been filled in.
                if (textView.Must() && TextUtils.isEmpty(textView.getText())) {
                    MyTool.showDialog(context, context.getString(R.string.not_empty, textView.Param()), true, null);
                    isEmpty = true;
                    break;
                }
            } else if (view instanceof SignBoard) {
                SignBoard signBoard = (SignBoard) view;
                if (signBoard.getTag(R.id.my_tag) != null && signBoard.getVisibility() == View.GONE) {
                    continue;
                }
                if (signBoard.Must() && signBoard.Bitmap() == null) {
                    MyTool.showDialog(context, context.getString(R.string.not_empty, signBoard.Param()), true, null);
                    isEmpty = true;
                    break;
                }
            } else if (view instanceof FuckingRadioGroup) {
                FuckingRadioGroup radioGroup = (FuckingRadioGroup) view;
                if (radioGroup.getTag(R.id.my_tag) != null && radioGroup.getVisibility() == View.GONE) {
                    continue;
                }
                // Any checked AppCompatRadioButton child satisfies the rule; children of other
                // types are ignored.
                if (radioGroup.Must()) {
                    boolean isChecked = false;
                    for (int j = 0; j < radioGroup.getChildCount(); j++) {
                        if (radioGroup.getChildAt(j) instanceof AppCompatRadioButton) {
                            AppCompatRadioButton button = (AppCompatRadioButton) radioGroup.getChildAt(j);
                            if (button.isChecked()) {
                                isChecked = true;
                                break;
                            }
                        }
                    }
                    if (!isChecked) {
                        MyTool.showDialog(context, context.getString(R.string.not_empty, radioGroup.Param()), true, null);
                        isEmpty = true;
                        break;
                    }
                }
            }
        }
        return isEmpty;
    }
}
