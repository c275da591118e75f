/*
 * Shows a server-defined search form and the result table that the form's query returns. onCreate
 * reads the menu extras and calls get, whose response builds the form fields. set lays those
 * fields out, adds the submit button and calls send. Each send response rebuilds the title and row
 * lists, which setTable turns into column widths before setTitle and setContent create the header
 * and row views. TableAdapter gives each row's prebuilt views to a holder, and the shared x and y
 * fields plus holderS keep the header and every bound row scrolled to one offset. Tapping a row or
 * a button cell opens another activity, mostly chosen from JSON that MySave returns for a key.
 */
package ted.android.fartrustapplication;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {
    /**
     * Kept as a field so the lambdas and the inner adapter can pass the activity as a Context
     * without qualifying this.
     */
    private final AppCompatActivity activity = this;

    @BindView(R.id.layout)
    ConstraintLayout layout;
    @BindView(R.id.mid)
    AppCompatTextView mid;
    @BindView(R.id.group)
    Group group;
    @BindView(R.id.resultRecyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.result)
    AppCompatTextView result;
    @BindView(R.id.term)
    AppCompatTextView term;
    @BindView(R.id.scrollView)
    NestedScrollView scrollView;
    @BindView(R.id.resultTitle)
    LinearLayout resultTitle;
    @BindView(R.id.resultTitleView)
    MyScrollView resultTitleView;

    /**
     * Header cells built by setTitle, in the same order as titleS; their count also feeds the
     * RecyclerView cache size.
     */
    private final ArrayList<View> titleViewS = new ArrayList<>();
    /**
     * One list of cell views per result row, built once per search by setContent; onBindViewHolder
     * adds these same views to a holder's layout instead of creating new ones.
     */
    private final ArrayList<ArrayList<View>> contentViewS = new ArrayList<>();
    /**
     * Holders passed to onBindViewHolder since the last search; a scroll in the header or in any
     * row is copied to each of them. As a set, a holder bound again is stored once.
     */
    private final HashSet<TableAdapter.ViewHolder> holderS = new HashSet<>();
    /**
     * Last offsets reported by the header or a row scroller; newly bound rows are moved to them so
     * they line up with the rest.
     */
    private int x = 0;
    private int y = 0;
    /**
     * Visible columns only: each Col key that does not contain the hidden marker string, and each
     * row's values for those keys in the same order.
     */
    private final ArrayList<String> titleS = new ArrayList<>();
    private final ArrayList<ArrayList<String>> contentS = new ArrayList<>();
    /**
     * Like titleS and contentS but including hidden columns; these full lists go to the next
     * screens, so their indexes differ from contentS indexes once any column is hidden.
     */
    private final ArrayList<String> allTitle = new ArrayList<>();
    private final ArrayList<ArrayList<String>> allContent = new ArrayList<>();
    /**
     * Gives the login token for get and the JSON strings that click keys and button cell values
     * are looked up in.
     */
    private MySave save;
    private int main, sub, gray;
    /**
     * Request path used by send and the label of the submit button, both taken from the starting
     * intent.
     */
    private String url, button;

    /**
     * Form field views from FuckingTool.init; set lays them out in this order, and send validates
     * them and reads the request parameters from them.
     */
    private ArrayList<View> array = new ArrayList<>();
    @BindView(R.id.groupTop)
    Group groupTop;
    /**
     * True when every definition row has 控制項屬性 "H"; groupTop is then hidden.
     */
    private boolean allH;
    /**
     * Parallel lists from the "title" and "data" extras: valueS.get(j) prefills a field whose
     * value equals keyS.get(j). Either may be null when its extra is absent.
     */
    private ArrayList<String> keyS = new ArrayList<>();
    private ArrayList<String> valueS = new ArrayList<>();
    /**
     * When true, setContent opens the first result row in InfoActivity and finishes this screen.
     */
    private boolean isAuto = false;
    /**
     * H_RowClick value per result row, read by adapter position in click; an empty string means
     * the row has no target of its own.
     */
    private final ArrayList<String> clickS = new ArrayList<>();
    /**
     * Response-wide RowClick key, used by click when the tapped row has no H_RowClick value.
     */
    private String rowClick;
    /**
     * Parallel lists for columns whose key contains "btn_": the column's position among visible
     * columns, and its full key, which becomes the cell label once "btn_" is removed.
     */
    private final ArrayList<Integer> buttonIndexS = new ArrayList<>();
    private final ArrayList<String> buttonKeyS = new ArrayList<>();
    /**
     * Row strings from 功能代碼清單, passed only to InfoActivity when the first row is auto-opened.
     */
    private final ArrayList<String> buttonS = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView and ButterKnife.bind, so the layout is inflated after it; the
        // bound view fields are usable only after bind.
        MyTool.adjustFontScale(activity);

        setContentView(R.layout.activity_search);
        ButterKnife.bind(activity);

        save = new MySave(activity);
        main = ContextCompat.getColor(activity, R.color.main);
        sub = ContextCompat.getColor(activity, R.color.sub);
        gray = ContextCompat.getColor(activity, R.color.gray);

        Bundle bundle = this.getIntent().getExtras();
        // Without extras nothing is requested, so the screen shows no form and no table.
        if (bundle != null) {
            String name = bundle.getString("name");
            mid.setText(name);

            url = bundle.getString("url");
            button = bundle.getString("button");
            isAuto = bundle.getBoolean("isAuto", false);
            keyS = bundle.getStringArrayList("title");
            valueS = bundle.getStringArrayList("data");

            // code selects which form definition get asks for; a JSONException while building the
            // request only prints a stack trace and leaves the form empty.
            String code = bundle.getString("code");
            try {
                get(code);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * LoginInfo carries the program code and the token from save, and Arguments carry the program
     * code and code; each goes into the parameter map as a JSON string.
     */
    private void get(String code) throws JSONException {
        HashMap<String, String> param = new HashMap<>();

        JSONObject logIn = new JSONObject();
        logIn.put("程式代碼", "FTAPP014");
        logIn.put("免驗證通行碼", save.getToken());

        JSONObject args = new JSONObject();
        args.put("APP代碼", "FTAPP014");
        args.put("自定功能代碼", code);

        param.put("LoginInfo", logIn.toString());
        param.put("Arguments", args.toString());

        new ApiTask(activity, "FTWS011B", param, response -> {
            try {
                // Row must be a JSON array here; a missing key or a non-array throws, is caught
                // below and leaves the screen without a form.
                JSONArray row = response.getJSONObject("DataTable").getJSONArray("Row");
                // A fresh list replaces any earlier fields.
                array = new ArrayList<>(FuckingTool.init(activity, row));

                // Counts definition rows whose 控制項屬性 is "H". Example: 3 of 3 rows gives allH true
                // and hides groupTop, while 2 of 3 keeps it visible. An empty Row array gives 0 ==
                // 0, so also true.
                int count = 0;
                for (int i = 0; i < row.length(); i++) {
                    if (TextUtils.equals(row.getJSONObject(i).getString("控制項屬性"), "H")) {
                        count++;
                    }
                }
                allH = count == row.length();
                groupTop.setVisibility(allH ? View.GONE : View.VISIBLE);

                set();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Stacks the fields vertically, adds the submit button under the last one (under the barrier
     * when there is none), then searches once with the initial values.
     */
    private void set() {
        for (int i = 0; i < array.size(); i++) {
            // Each field gets new params, so constraints from an earlier layout never carry over;
            // its width is matched between the views with ids start and end.
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT);
            lp.startToStart = R.id.start;
            lp.endToEnd = R.id.end;
            lp.topMargin = MyTool.density(activity, 8);

            // Fields form a vertical chain: the first sits below the barrier and each later one
            // below the previous field, so the chain depends on each field's getId().
            if (i == 0) {
                lp.topToBottom = R.id.barrier;
            } else {
                lp.topToBottom = array.get(i - 1).getId();
            }

            if (array.get(i) instanceof FuckingEditText) {
                FuckingEditText fuckingEditText = (FuckingEditText) array.get(i);
                if (fuckingEditText.isEnabled()) {
                    fuckingEditText.setBackground(ContextCompat.getDrawable(activity, R.drawable.sub_stroke_round));
                } else {
                    fuckingEditText.setBackground(ContextCompat.getDrawable(activity, R.drawable.disable_back));
                }

                // For type "P" the view returned by FuckingTool.addVisible is added to the layout
                // before the field itself, without layout params from this loop.
                String type = fuckingEditText.Type();
                if (type.equals("P")) {
                    layout.addView(FuckingTool.addVisible(activity, fuckingEditText));
                }

                String value = fuckingEditText.Value();
                // A field whose value contains the hidden marker string is prefilled from the
                // extras: the first keyS entry equal to the whole value gives the text at the same
                // index of valueS. Example: value K, keyS [A, K], valueS [1, 2] sets text 2; no
                // match leaves the text unchanged.
                if (value.contains(getString(R.string.hidden)) && keyS != null && valueS != null) {
                    for (int j = 0; j < keyS.size(); j++) {
                        if (value.equals(keyS.get(j))) {
                            fuckingEditText.setText(valueS.get(j));
                            break;
                        }
                    }
                }
            } else if (array.get(i) instanceof FuckingSpinner) {
                FuckingSpinner fuckingSpinner = (FuckingSpinner) array.get(i);
                // The copy keeps the map's iteration order; index counts entries until one whose
                // value equals Preset(), and that position is selected. Example: values [X, Y, Z]
                // with preset Z selects 2; no match leaves the selection as it was. A null value
                // returns from set at once, before the button and the first send.
                LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>(fuckingSpinner.HashMap());

                int index = 0;
                for (String k : linkedHashMap.keySet()) {
                    String v = linkedHashMap.get(k);
                    if (v == null) {
                        return;
                    }

                    if (v.equals(fuckingSpinner.Preset())) {
                        fuckingSpinner.setSelection(index);
                        break;
                    } else {
                        index = index + 1;
                    }
                }
            } else if (array.get(i) instanceof AppCompatTextView) {
                // Plain text views get 16 of top spacing instead of the 8 the fields get.
                lp.topMargin = MyTool.density(activity, 16);
            }

            // Params are set just before adding, so the constraints chosen above apply when the
            // view joins the layout.
            array.get(i).setLayoutParams(lp);
            layout.addView(array.get(i));
        }

        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        lp.startToStart = R.id.start;
        lp.endToEnd = R.id.end;
        // The submit button sits below the last field, or below the barrier when there are no
        // fields, and is also tied to the layout's bottom with 16 of margin above and below.
        lp.topToBottom = array.isEmpty() ? R.id.barrier : array.get(array.size() - 1).getId();
        lp.bottomToBottom = layout.getId();
        lp.topMargin = MyTool.density(activity, 16);
        lp.bottomMargin = MyTool.density(activity, 16);
        AppCompatButton appCompatButton = new AppCompatButton(activity);
        appCompatButton.setText(button);
        appCompatButton.setLayoutParams(lp);
        appCompatButton.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.sub_solid_round));
        // The button and the call below both go through send, which validates the fields before
        // any request; JSON errors only print.
        appCompatButton.setOnClickListener(view -> {
            try {
                send();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        layout.addView(appCompatButton);

        try {
            // Runs the first search with the initial and prefilled values as soon as the form is
            // built, so the result tab fills without a tap.
            send();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates the form, clears the result lists and requests url with the field values; the
     * response callback rebuilds titles, rows, click keys and button columns, then calls setTable.
     */
    private void send() throws JSONException {
        // A true result from checkValue stops here, and the previous results and table stay as
        // they are.
        if (FuckingTool.checkValue(activity, array)) {
            return;
        }

        // Result state is cleared before the request, so the lists built from the response never
        // mix with an earlier search.
        titleS.clear();
        contentS.clear();

        allTitle.clear();
        allContent.clear();

        titleViewS.clear();
        contentViewS.clear();
        holderS.clear();

        clickS.clear();
        rowClick = "";
        buttonIndexS.clear();
        buttonKeyS.clear();
        buttonS.clear();

        HashMap<String, String> params = FuckingTool.getValue(activity, array);
        new ApiTask(activity, url, params, response -> {
            try {
                // optString yields an empty string when RowClick is missing, which click treats as
                // having no response-wide target.
                rowClick = response.optString("RowClick");
                // Two shapes are read: a 案件清單 object, or else a 案件內容 object, which must then
                // exist; for the latter, H_RowClick values are read here from Row whether it is an
                // array or a single object.
                JSONObject obj = response.optJSONObject("案件清單");
                if (obj == null) {
                    obj = response.getJSONObject("案件內容");
                    JSONArray row = obj.optJSONArray("Row");
                    if (row == null) {
                        JSONObject record = obj.optJSONObject("Row");
                        if (record != null) {
                            clickS.add(record.optString("H_RowClick"));
                        }
                    } else {
                        for (int i = 0; i < row.length(); i++) {
                            clickS.add(row.getJSONObject(i).optString("H_RowClick"));
                        }
                    }
                }

                // Col's key order sets the column order. Row values are read in that order too, so
                // they line up with the titles whatever order a row object lists its keys in.
                JSONObject keys = obj.getJSONObject("Col");
                // index counts only visible columns, and a btn_ key is recorded before the
                // increment, so its stored index is its position in titleS. Example: keys [A, a
                // key with the hidden marker, btn_C] give titleS [A, btn_C] and index 1 for btn_C.
                int index = 0;
                for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
                    String key = it.next();
                    allTitle.add(key);

                    if (key.contains("btn_")) {
                        buttonIndexS.add(index);
                        buttonKeyS.add(key);
                    }

                    if (!key.contains(getString(R.string.hidden))) {
                        titleS.add(key);
                        index++;
                    }
                }

                JSONObject codeS = response.optJSONObject("功能代碼清單");
                // The list is optional; without it buttonS stays empty. Each Row item is read as a
                // string.
                if (codeS != null) {
                    JSONArray row = codeS.optJSONArray("Row");
                    if (row != null) {
                        for (int i = 0; i < row.length(); i++) {
                            buttonS.add(row.getString(i));
                        }
                    }
                }

                // RecordCounts is compared as a string: "1" means Row is a single object, any
                // other value means Row is an array.
                String count = response.getString("RecordCounts");
                if (!count.equals("1")) {
                    JSONArray row = obj.getJSONArray("Row");
                    for (int i = 0; i < row.length(); i++) {
                        JSONObject record = row.getJSONObject(i);
                        // One H_RowClick entry per row, an empty string when the row lacks the
                        // key.
                        clickS.add(record.optString("H_RowClick"));

                        ArrayList<String> data = new ArrayList<>();
                        ArrayList<String> allData = new ArrayList<>();

                        for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
                            String key = it.next();
                            // Every Col key must exist in each row: record.get throws for a
                            // missing key, and the callback then stops before setTable.
                            String value = record.get(key).toString();
                            // The enter marker string resource becomes a real newline, so setTable
                            // can measure each line and the cell shows the break.
                            if (value.contains(getString(R.string.enter))) {
                                value = value.replace(getString(R.string.enter), "\n");
                            }
                            allData.add(value);

                            // allData keeps every column for the next screens, data only the
                            // visible ones so it lines up with titleS.
                            if (!key.contains(getString(R.string.hidden))) {
                                data.add(value);
                            }
                        }

                        contentS.add(data);
                        allContent.add(allData);
                    }
                } else {
                    // Same per-key reading as the array case, for a Row that is a single object.
                    JSONObject record = obj.getJSONObject("Row");
                    clickS.add(record.optString("H_RowClick"));
                    ArrayList<String> data = new ArrayList<>();
                    ArrayList<String> allData = new ArrayList<>();

                    for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
                        String key = it.next();
                        String value = record.get(key).toString();
                        if (value.contains(getString(R.string.enter))) {
                            value = value.replace(getString(R.string.enter), "\n");
                        }
                        allData.add(value);

                        if (!key.contains(getString(R.string.hidden))) {
                            data.add(value);
                        }
                    }

                    contentS.add(data);
                    allContent.add(allData);
                }

                // Only a fully parsed response reaches setTable; a JSON error leaves the views
                // from the previous search in place.
                setTable();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Sizes each column to its widest text in pixels, builds the header and row views with those
     * widths, then switches to the result tab.
     */
    private void setTable() {
        ArrayList<ArrayList<Float>> globalListSize = new ArrayList<>();

        // Titles are measured with a TextView's default paint and content with a paint at 14sp,
        // the same sizes setTitle and setContent show them at.
        ArrayList<Float> localListSize = new ArrayList<>();
        for (int i = 0; i < titleS.size(); i++) {
            AppCompatTextView appCompatTextView = new AppCompatTextView(activity);
            appCompatTextView.setText(titleS.get(i));
            localListSize.add(appCompatTextView.getPaint().measureText(titleS.get(i)));
        }
        globalListSize.add(localListSize);

        localListSize = new ArrayList<>();
        for (int i = 0; i < contentS.size(); i++) {
            for (int j = 0; j < contentS.get(i).size(); j++) {
                AppCompatTextView appCompatTextView = new AppCompatTextView(activity);
                appCompatTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                // For a multi-line value the first line adds the column's entry and each later
                // line replaces it when wider, so the entry is the widest line. Example:
                // "ab\nabcdef" stores the width of "abcdef". get(j) works because each earlier
                // cell of the row added exactly one entry.
                if (contentS.get(i).get(j).contains("\n")) {
                    String[] lines = contentS.get(i).get(j).split("\n");
                    for (int k = 0; k < lines.length; k++) {
                        appCompatTextView.setText(lines[k]);
                        Paint paint = appCompatTextView.getPaint();
                        if (k == 0) {
                            localListSize.add(paint.measureText(lines[k]));
                        } else if (paint.measureText(lines[k]) > localListSize.get(j)) {
                            localListSize.set(j, paint.measureText(lines[k]));
                        }
                    }
                } else {
                    appCompatTextView.setText(contentS.get(i).get(j));
                    localListSize.add(appCompatTextView.getPaint().measureText(contentS.get(i).get(j)));
                }
            }
            globalListSize.add(localListSize);
            localListSize = new ArrayList<>();
        }

        // widest text of each column over the title row and all content rows
        ArrayList<Float> finalSize = new ArrayList<>();
        // Row 0 (the titles) seeds finalSize, and each content row raises a column when wider.
        // Example: title 40 and cells 20 and 90 give 90.
        for (int i = 0; i < globalListSize.size(); i++) {
            for (int j = 0; j < globalListSize.get(i).size(); j++) {
                if (i == 0) {
                    finalSize.add(globalListSize.get(i).get(j));
                } else {
                    if (globalListSize.get(i).get(j) > finalSize.get(j)) {
                        finalSize.set(j, globalListSize.get(i).get(j));
                    }
                }
            }
        }

        // setTitle runs first because setContent sizes the RecyclerView cache from titleViewS.
        setTitle(finalSize);
        setContent(finalSize);

        // Marks the result tab active and shows the table group in place of the form scroll view,
        // the same state result() sets.
        result.setBackgroundColor(main);
        result.setTextColor(Color.WHITE);
        term.setBackgroundColor(sub);
        term.setTextColor(gray);
        scrollView.setVisibility(View.GONE);
        group.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the header row: one centered black label per visible title, as wide as its column,
     * with the "btn_" prefix removed from the text.
     */
    private void setTitle(ArrayList<Float> finalSize) {
        resultTitle.removeAllViews();
        int density = MyTool.density(activity, 8);

        for (int i = 0; i < titleS.size(); i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    Math.round(finalSize.get(i)),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Outer columns get the full spacing on their outer side and half elsewhere, so
            // neighbours are one full spacing apart. Example with spacing 20: first column 20 left
            // and 10 right, inner columns 10 and 10, last column 10 and 20; a single column gets
            // 20 on both sides.
            lp.setMargins(i == 0 ? density : density / 2,
                    0,
                    i == titleS.size() - 1 ? density : density / 2,
                    0);
            lp.gravity = Gravity.CENTER;

            AppCompatTextView appCompatTextView = new AppCompatTextView(activity);
            appCompatTextView.setText(titleS.get(i).replace("btn_", ""));
            appCompatTextView.setTextColor(ContextCompat.getColor(activity, R.color.black));
            appCompatTextView.setPadding(0, density, 0, density);
            appCompatTextView.setGravity(Gravity.CENTER);
            appCompatTextView.setLayoutParams(lp);
            titleViewS.add(appCompatTextView);
        }
        for (View view : titleViewS) {
            resultTitle.addView(view);
        }

        // A header scroll stores the offset in x and y and moves each holder recorded so far to
        // it.
        resultTitleView.setListener((l, t, oldL, oldT) -> {
            x = l;
            y = t;
            for (TableAdapter.ViewHolder viewHolder : holderS) {
                viewHolder.scrollView.scrollTo(x, y);
            }
        });
    }

    /**
     * Builds one TextView per visible cell with its column's width and the header's margin rule,
     * wires the button cells, then attaches a new TableAdapter.
     */
    private void setContent(ArrayList<Float> finalSize) {
        int density = MyTool.density(activity, 8);

        ArrayList<View> viewS = new ArrayList<>();
        for (int i = 0; i < contentS.size(); i++) {
            for (int j = 0; j < contentS.get(i).size(); j++) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        Math.round(finalSize.get(j)),
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(j == 0 ? density : density / 2,
                        0,
                        j == contentS.get(i).size() - 1 ? density : density / 2,
                        0);
                lp.gravity = Gravity.CENTER;

                AppCompatTextView appCompatTextView = new AppCompatTextView(activity);
                appCompatTextView.setText(contentS.get(i).get(j));
                appCompatTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                appCompatTextView.setTextColor(ContextCompat.getColor(activity, R.color.black));
                appCompatTextView.setPadding(0, density / 2, 0, density / 2);
                appCompatTextView.setGravity(Gravity.CENTER);
                appCompatTextView.setLayoutParams(lp);
                // A cell in a btn_ column with a non-empty value becomes a gray button labelled
                // with the key minus "btn_"; an empty value stays plain. The cell's value stays in
                // contentS and is the lookup key on click.
                for (int k = 0; k < buttonIndexS.size(); k++) {
                    int index = buttonIndexS.get(k);
                    if (index == j && !TextUtils.isEmpty(contentS.get(i).get(j))) {
                        appCompatTextView.setBackgroundResource(R.drawable.gray_solid_round4);
                        appCompatTextView.setText(buttonKeyS.get(k).replace("btn_", ""));
                        // Copies of i and j for the lambda, which needs effectively final values.
                        int finalI = i;
                        int finalJ = j;
                        appCompatTextView.setOnClickListener(v -> {
                            try {
                                // The JSON that save returns for the cell value must hold 函式url
                                // and 自定功能代碼; AnnexActivity gets them with all titles and the full
                                // row, and a missing field is caught so nothing opens.
                                JSONObject data = new JSONObject(save.get(contentS.get(finalI).get(finalJ)));
                                String url = data.getString("函式url");
                                String code = data.getString("自定功能代碼");

                                Intent intent = new Intent(activity, AnnexActivity.class);
                                intent.putExtra("url", url);
                                intent.putExtra("code", code);
                                intent.putExtra("title", allTitle);
                                intent.putExtra("data", allContent.get(finalI));
                                startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        });
                    }
                }
                viewS.add(appCompatTextView);
            }
            contentViewS.add(viewS);
            // viewS is replaced rather than cleared because contentViewS keeps a reference to it.
            viewS = new ArrayList<>();
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Keeps up to header count plus row count offscreen holders cached, so rows scrolled away
        // can return without another onBindViewHolder.
        recyclerView.setItemViewCacheSize(titleViewS.size() + contentViewS.size());
        // A new adapter per search makes the list read the rebuilt contentS and contentViewS.
        recyclerView.setAdapter(new TableAdapter());

        // Skips the table and opens the first row in InfoActivity. An empty result stays on the
        // table.
        if (isAuto && !contentS.isEmpty()) {
            // InfoActivity gets only the visible titles and the first visible row, plus the screen
            // name and buttonS; finish removes this screen, so back skips it.
            Intent intent = new Intent(activity, InfoActivity.class);
            intent.putExtra("title", titleS);
            intent.putExtra("data", contentS.get(0));
            intent.putExtra("mid", mid.getText().toString());
            intent.putExtra("button", buttonS);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Form tab: highlights term, dims result and shows the form in place of the table group.
     */
    @OnClick(R.id.term)
    void term() {
        term.setBackgroundColor(main);
        term.setTextColor(Color.WHITE);
        result.setBackgroundColor(sub);
        result.setTextColor(gray);
        scrollView.setVisibility(View.VISIBLE);
        group.setVisibility(View.GONE);
    }

    /**
     * Result tab, the reverse of term() and the state setTable leaves.
     */
    @OnClick(R.id.result)
    void result() {
        result.setBackgroundColor(main);
        result.setTextColor(Color.WHITE);
        term.setBackgroundColor(sub);
        term.setTextColor(gray);
        scrollView.setVisibility(View.GONE);
        group.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.back)
    void back() {
        finish();
    }

    /**
     * One item per entry in contentS; items reuse the cell views prepared in contentViewS instead
     * of creating cells.
     */
    class TableAdapter extends RecyclerView.Adapter<TableAdapter.ViewHolder> {
        @Override
        public int getItemCount() {
            return contentS.size();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_table, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Recorded so that header and row scrolls reach this holder.
            holderS.add(holder);
            for (View view : contentViewS.get(position)) {
                holder.layout.addView(view);
            }

            // Odd positions (1, 3, ...) get the sub color for striping; even ones keep the item
            // layout's background.
            if (position % 2 == 1) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.sub));
            }

            // Deferred with post so the offset is applied after the scroller is laid out, lining
            // the new row up with the header.
            holder.scrollView.post(() -> holder.scrollView.scrollTo(x, y));
            // A row scroll updates x and y and moves the header and each recorded holder, so the
            // whole table stays at one offset.
            holder.scrollView.setListener((l, t, oldL, oldT) -> {
                x = l;
                y = t;
                resultTitleView.scrollTo(x, y);
                for (ViewHolder viewHolder : holderS) {
                    viewHolder.scrollView.scrollTo(x, y);
                }
            });
        }

        /**
         * Holds the item's scroller and the row layout that receives the cell views; the fields
         * are filled by the ViewBinding class.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.scrollView)
            MyScrollView scrollView;
            @BindView(R.id.layout)
            LinearLayout layout;

            ViewHolder(View view) {
                super(view);
                ButterKnife.bind(this, view);
            }

            /**
             * A non-empty H_RowClick for the tapped row wins, then the response-wide RowClick, and
             * only then the column-based fallback; the first two read the target from the JSON
             * that save returns for the key.
             */
            @OnClick(R.id.layout)
            void click() {
                // With no rows there is no entry to read for the tapped position.
                if (allContent.size() == 0) {
                    return;
                }

                // getBindingAdapterPosition indexes clickS and allContent, so both need one entry
                // per row in contentS order.
                if (!clickS.isEmpty() && !TextUtils.isEmpty(clickS.get(getBindingAdapterPosition()))) {
                    try {
                        JSONObject data = new JSONObject(save.get(clickS.get(getBindingAdapterPosition())));
                        String mid = data.getString("選單名稱");
                        String url = data.getString("函式url");
                        String code = data.getString("自定功能代碼");
                        String button = data.getString("執行按鈕名稱");

                        Intent intent = new Intent();
                        // Each 畫面版型 value maps to a target activity and its extras, and an unknown
                        // value starts nothing. A missing field such as 執行按鈕名稱 throws before the
                        // switch, so nothing opens.
                        switch (data.getString("畫面版型")) {
                            case "標準":
                                intent.setClass(activity, ApplicationActivity.class);
                                intent.putExtra("name", mid);
                                intent.putExtra("url", url);
                                intent.putExtra("code", code);
                                intent.putExtra("button", button);
                                intent.putExtra("title", allTitle);
                                intent.putExtra("data", allContent.get(getBindingAdapterPosition()));
                                startActivity(intent);
                                break;
                            case "案件查詢":
                                Intent detail = new Intent(activity, DetailActivity.class);
                                detail.putExtra("title", allTitle);
                                detail.putExtra("data", allContent.get(getBindingAdapterPosition()));
                                // The key extra carries the row's own H_RowClick value.
                                detail.putExtra("key", clickS.get(getBindingAdapterPosition()));
                                startActivity(detail);
                                break;
                            case "進件查詢":
                                intent.setClass(activity, AppSearchActivity.class);
                                intent.putExtra("name", mid);
                                intent.putExtra("url", url);
                                intent.putExtra("code", code);
                                startActivity(intent);
                                break;
                            case "清單資料檢視":
                                intent.setClass(activity, DetailActivity.class);
                                intent.putExtra("name", mid);
                                intent.putExtra("url", url);
                                intent.putExtra("code", code);
                                intent.putExtra("button", button);
                                // 清單資料檢視 and 單筆資料檢視 differ only in the isAuto extra, false here
                                // and true below.
                                intent.putExtra("isVisible", false);
                                intent.putExtra("isAuto", false);
                                intent.putExtra("title", allTitle);
                                intent.putExtra("data", allContent.get(getBindingAdapterPosition()));
                                intent.putExtra("key", clickS.get(getBindingAdapterPosition()));
                                startActivity(intent);
                                break;
                            case "單筆資料檢視":
                                intent.setClass(activity, DetailActivity.class);
                                intent.putExtra("name", mid);
                                intent.putExtra("url", url);
                                intent.putExtra("code", code);
                                intent.putExtra("button", button);
                                intent.putExtra("isVisible", false);
                                intent.putExtra("isAuto", true);
                                intent.putExtra("title", allTitle);
                                intent.putExtra("data", allContent.get(getBindingAdapterPosition()));
                                intent.putExtra("key", clickS.get(getBindingAdapterPosition()));
                                startActivity(intent);
                                break;
                            case "最新消息":
                                intent.setClass(activity, NewsActivity.class);
                                intent.putExtra("name", mid);
                                intent.putExtra("url", url);
                                startActivity(intent);
                                break;
                            case "開啟URL":
                            // Both values share one branch: the 標準 extras plus auto set to true.
                            case "開啟WebView":
                                intent.setClass(activity, ApplicationActivity.class);
                                intent.putExtra("name", mid);
                                intent.putExtra("url", url);
                                intent.putExtra("code", code);
                                intent.putExtra("button", button);
                                intent.putExtra("title", allTitle);
                                intent.putExtra("data", allContent.get(getBindingAdapterPosition()));
                                intent.putExtra("auto", true);
                                startActivity(intent);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (!TextUtils.isEmpty(rowClick)) {
                    try {
                        JSONObject data = new JSONObject(save.get(rowClick));
                        String mid = data.getString("選單名稱");
                        String url = data.getString("函式url");
                        String code = data.getString("自定功能代碼");
                        String button = data.getString("執行按鈕名稱");

                        Intent intent = new Intent();
                        switch (data.getString("畫面版型")) {
                            case "標準":
                                intent.setClass(activity, ApplicationActivity.class);
                                intent.putExtra("name", mid);
                                intent.putExtra("url", url);
                                intent.putExtra("code", code);
                                intent.putExtra("button", button);
                                intent.putExtra("title", allTitle);
                                intent.putExtra("data", allContent.get(getBindingAdapterPosition()));
                                startActivity(intent);
                                break;
                            case "案件查詢":
                                Intent detail = new Intent(activity, DetailActivity.class);
                                detail.putExtra("title", allTitle);
                                detail.putExtra("data", allContent.get(getBindingAdapterPosition()));
                                detail.putExtra("key", rowClick);
                                startActivity(detail);
                                break;
                            case "進件查詢":
                                intent.setClass(activity, AppSearchActivity.class);
                                intent.putExtra("name", mid);
                                intent.putExtra("url", url);
                                intent.putExtra("code", code);
                                startActivity(intent);
                                break;
                            case "清單資料檢視":
                                intent.setClass(activity, DetailActivity.class);
                                intent.putExtra("name", mid);
                                intent.putExtra("url", url);
                                intent.putExtra("code", code);
                                intent.putExtra("button", button);
                                intent.putExtra("isVisible", false);
                                intent.putExtra("isAuto", false);
                                intent.putExtra("title", allTitle);
                                intent.putExtra("data", allContent.get(getBindingAdapterPosition()));
                                intent.putExtra("key", rowClick);
                                startActivity(intent);
                                break;
                            case "單筆資料檢視":
                                intent.setClass(activity, DetailActivity.class);
                                intent.putExtra("name", mid);
                                intent.putExtra("url", url);
                                intent.putExtra("code", code);
                                intent.putExtra("button", button);
                                intent.putExtra("isVisible", false);
                                intent.putExtra("isAuto", true);
                                intent.putExtra("title", allTitle);
                                intent.putExtra("data", allContent.get(getBindingAdapterPosition()));
                                intent.putExtra("key", rowClick);
                                startActivity(intent);
                                break;
                            case "最新消息":
                                intent.setClass(activity, NewsActivity.class);
                                intent.putExtra("name", mid);
                                intent.putExtra("url", url);
                                startActivity(intent);
                                break;
                            case "開啟URL":
                            case "開啟WebView":
                                intent.setClass(activity, ApplicationActivity.class);
                                intent.putExtra("name", mid);
                                intent.putExtra("url", url);
                                intent.putExtra("code", code);
                                intent.putExtra("button", button);
                                intent.putExtra("title", allTitle);
                                intent.putExtra("data", allContent.get(getBindingAdapterPosition()));
                                intent.putExtra("auto", true);
                                startActivity(intent);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Reached when neither click key is set. The row opens only when none of the
                    // checked id columns is empty.
                    boolean hasEmptyValue = false;
                    // Each column whose title contains one of the three id names must be non-empty
                    // in the tapped row, and one empty value blocks opening. Example: a row with
                    // an empty 公司別 column does nothing on tap.
                    for (int i = 0; i < allTitle.size(); i++) {
                        String title = allTitle.get(i);
                        if (title.contains("經銷商ID")) {
                            hasEmptyValue |= TextUtils.isEmpty(allContent.get(getBindingAdapterPosition()).get(i));
                        } else if (title.contains("公司別")) {
                            hasEmptyValue |= TextUtils.isEmpty(allContent.get(getBindingAdapterPosition()).get(i));
                        } else if (title.contains("案件編號")) {
                            hasEmptyValue |= TextUtils.isEmpty(allContent.get(getBindingAdapterPosition()).get(i));
                        }
                    }

                    if (!hasEmptyValue) {
                        Log.w("dev", "allTitle = " + allTitle);
                        Log.w("dev", "allContent = " + allContent.get(getBindingAdapterPosition()));

                        // Without an H_調用 column the row opens in DetailActivity with all titles
                        // and the row; otherwise that column's value picks the target.
                        int index = allTitle.indexOf("H_調用");
                        if (index == -1) {
                            Intent intent = new Intent(activity, DetailActivity.class);
                            intent.putExtra("title", allTitle);
                            intent.putExtra("data", allContent.get(getBindingAdapterPosition()));
                            startActivity(intent);
                            return;
                        }

                        Intent intent = new Intent();
                        String call = allContent.get(getBindingAdapterPosition()).get(index);
                        switch (call) {
                            case "單一案件":
                                intent.setClass(activity, DetailActivity.class);
                                intent.putExtra("title", allTitle);
                                intent.putExtra("data", allContent.get(getBindingAdapterPosition()));
                                break;
                            case "進件重傳":
                                intent.setClass(activity, ApplicationActivity.class);
                                // Name, url, code and button come from the JSON that save returns
                                // for "進件重傳"; if that fails, ApplicationActivity still starts with
                                // only title and data.
                                try {
                                    JSONObject data = new JSONObject(save.get(call));
                                    intent.putExtra("name", data.getString("選單名稱"));
                                    intent.putExtra("url", data.getString("函式url"));
                                    intent.putExtra("code", data.getString("自定功能代碼"));
                                    intent.putExtra("button", data.getString("執行按鈕名稱"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                intent.putExtra("title", allTitle);
                                intent.putExtra("data", allContent.get(getBindingAdapterPosition()));
                                break;
                            default:
                                intent.setClass(activity, DetailActivity.class);
                                intent.putExtra("title", allTitle);
                                intent.putExtra("data", allContent.get(getBindingAdapterPosition()));
                                // Any other H_調用 value goes to DetailActivity as the key extra.
                                intent.putExtra("key", call);
                                break;
                        }
                        startActivity(intent);
                    }
                }
            }
        }
    }
}
