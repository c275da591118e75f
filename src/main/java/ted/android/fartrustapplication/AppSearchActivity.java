/*
 * Shows a query result as a table whose header and rows scroll sideways together. onCreate takes
 * name, url and code from the intent. get fetches the form fields to send, and set posts their
 * values to url and splits the reply into titles and rows. setTable then sizes each column to its
 * widest text, and setTitle and setContent build the header and the RecyclerView rows. Columns
 * whose title contains the hidden marker stay in allTitle and allContent but are not displayed.
 * The shared x and y offsets keep every scroll view aligned, and tapping a row opens
 * ApplicationActivity with that row's full values.
 */
package ted.android.fartrustapplication;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSearchActivity extends AppCompatActivity {

    /**
     * This activity, used as the Context for views, tools and API tasks, including from the inner
     * adapter and holder.
     */
    private final AppCompatActivity activity = AppSearchActivity.this;

    @BindView(R.id.mid) AppCompatTextView mid;

    @BindView(R.id.titleScrollView) MyScrollView scrollView;
    @BindView(R.id.titleView) LinearLayout title;
    @BindView(R.id.recyclerView) RecyclerView recyclerView;

    private MySave save;

    private String url;
    private String code;

    /**
     * Form field views built from the first reply; set reads the values to upload from them.
     */
    private ArrayList<View> array = new ArrayList<>();

    // 標題物件
    private final ArrayList<View> titleViewS = new ArrayList<>();
    // 內容物件
    private final ArrayList<ArrayList<View>> contentViewS = new ArrayList<>();

    // 當前holder，用來動態改變所有holder的scrollView
    private final HashSet<TableAdapter.ViewHolder> holderS = new HashSet<>();
    // 當前位移X
    private int x = 0, y = 0;

    // 顯示標題
    private final ArrayList<String> titleS = new ArrayList<>();
    // 顯示內容
    private final ArrayList<ArrayList<String>> contentS = new ArrayList<>();
    // 完整標題
    private final ArrayList<String> allTitle = new ArrayList<>();
    // 完整內容
    private final ArrayList<ArrayList<String>> allContent = new ArrayList<>();

    /**
     * The font scale is adjusted before the layout is inflated, and ButterKnife binds before mid
     * is written, so the bound fields exist when they are used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTool.adjustFontScale(activity);

        setContentView(R.layout.activity_app_search);
        ButterKnife.bind(activity);

        save = new MySave(activity);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras no request is made, so url and code stay null and the table stays empty.
        if (bundle != null) {
            mid.setText(bundle.getString("name"));
            url = bundle.getString("url");
            code = bundle.getString("code");

            // A JSONException here can only come from building the request objects; it is printed
            // and no request is sent.
            try {
                get();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds the request for the form definition. LoginInfo carries the program code and the saved
     * token, Arguments carries the app code and the custom function code, and each goes as a JSON
     * string under its own key. set is called only from the response callback, so the second
     * request starts only after this reply has been parsed.
     */
    private void get() throws JSONException {
        // 設定網路資訊
        HashMap<String, String> params = new HashMap<>();
        // 設定帳密資訊
        JSONObject loginInfo = new JSONObject();
        loginInfo.put("程式代碼", "FTAPP014");
        loginInfo.put("免驗證通行碼", save.getToken());
        // 設定參數資訊
        JSONObject arguments = new JSONObject();
        arguments.put("APP代碼", "FTAPP014");
        arguments.put("自定功能代碼", code);

        params.put("LoginInfo", loginInfo.toString());
        params.put("Arguments", arguments.toString());

        // A reply without DataTable or Row is printed and set is never called.
        new ApiTask(activity, "FTWS011B", params, response -> {
            try {
                JSONArray row = response.getJSONObject("DataTable").getJSONArray("Row");
                array = new ArrayList<>(FuckingTool.init(activity, row));

                set();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Posts the values read from the form views to url, then rebuilds all four title and content
     * lists from the 送件清單 object of the reply.
     */
    private void set() throws JSONException {
        // 產生上傳資料
        HashMap<String, String> map = FuckingTool.getValue(activity, array);

        new ApiTask(activity, url, map, response -> {
            // Cleared inside the callback, so each reply replaces the previous result instead of
            // appending to it.
            titleS.clear();
            contentS.clear();
            allTitle.clear();
            allContent.clear();

            try {
                JSONObject object = response.getJSONObject("送件清單");
                JSONObject col = object.getJSONObject("Col");
                // Col's keys fix the column order. allTitle gets every key and titleS only the
                // visible ones; the content lists use the same filter, so titleS indexes match
                // contentS columns but not allTitle.
                Iterator<String> keys = col.keys();
                while (keys.hasNext()) {
                    // 取得全部key
                    String key = keys.next();
                    // 將所有key放入完整標題陣列
                    allTitle.add(key);
                    // 若key中沒有隱藏變數
                    if (!key.contains(getString(R.string.hidden))) {
                        // 將key放入標題陣列
                        titleS.add(key);
                    }
                }

                // 如果有大於一筆資料
                if (response.getInt("RecordCounts") > 1) {
                    // With more than one record, Row is read as an array with one list pair per
                    // element. optJSONArray returns null when Row is absent or is not an array,
                    // leaving no rows.
                    JSONArray row = object.optJSONArray("Row");
                    if (row != null) {
                        for (int i = 0; i < row.length(); i++) {
                            // 顯示內容
                            ArrayList<String> content = new ArrayList<>();
                            // 完整內容
                            ArrayList<String> contentData = new ArrayList<>();
                            // 取得當前內容
                            JSONObject jsonObject = row.getJSONObject(i);

                            // Values are read in Col key order so each row's entries line up with
                            // titleS and allTitle. A row lacking any Col key throws, no table is
                            // built at all and the unknown-error message is shown.
                            Iterator<String> jsonKeys = col.keys();
                            while (jsonKeys.hasNext()) {
                                // 取得內容
                                String key = jsonKeys.next();
                                // toString turns numbers, booleans and nested JSON into text, so
                                // every stored cell is a string.
                                String data = jsonObject.get(key).toString();
                                // 如果有換行符號
                                if (data.contains(getString(R.string.enter)))
                                    // 進行換行
                                    data = data.replace(getString(R.string.enter), "\n");
                                // 將內容放入完整內容陣列
                                contentData.add(data);
                                // 若key中沒有隱藏變數
                                if (!key.contains(getString(R.string.hidden)))
                                    // 將內容放入內容陣列
                                    content.add(data);
                            }
                            // Each row adds one entry to both lists, keeping contentS and
                            // allContent aligned with the adapter positions that click uses.
                            contentS.add(content);
                            allContent.add(contentData);
                        }
                    }
                } else {
                    // 顯示內容
                    ArrayList<String> content = new ArrayList<>();
                    // 完整內容
                    ArrayList<String> contentData = new ArrayList<>();
                    // 取得當前內容
                    JSONObject row = object.optJSONObject("Row");
                    // With one or zero records, Row is a single object. optJSONObject returns null
                    // when it is missing or is an array, and then no row is added.
                    if (row != null) {
                        // Read in Col key order too, like the rows above.
                        Iterator<String> jsonKeys = col.keys();
                        while (jsonKeys.hasNext()) {
                            // 取得內容
                            String key = jsonKeys.next();
                            String data = row.get(key).toString();
                            // 如果有換行符號
                            if (data.contains(getString(R.string.enter)))
                                // 進行換行
                                data = data.replace(getString(R.string.enter), "\n");
                            // 將內容放入完整內容陣列
                            contentData.add(data);
                            // 若key中沒有隱藏變數
                            if (!key.contains(getString(R.string.hidden)))
                                // 將內容放入內容陣列
                                content.add(data);
                        }
                        contentS.add(content);
                        allContent.add(contentData);
                    }
                }

                // Reached only when every row parsed; any JSONException above skips the table and
                // shows the unknown-error dialog instead.
                setTable();
            } catch (JSONException e) {
                e.printStackTrace();
                MyTool.showDialog(activity, R.string.unknown_error, true, null);
            }
        }).start();
    }

    /**
     * Computes one pixel width per displayed column: the widest of its title and all its cells.
     * Entry 0 of measureWidthS holds the title widths, and each later entry holds one row's
     * widths, where a multi-line cell counts its widest line. Example: titles [40, 60] with rows
     * [50, 30] and [20, 70] give [50, 70].
     */
    private void setTable() {
        ArrayList<ArrayList<Float>> measureWidthS;

        ArrayList<Float> measureWidth = new ArrayList<>();
        measureWidthS = new ArrayList<>();

        for (int i = 0; i < titleS.size(); i++) {
            AppCompatTextView title = new AppCompatTextView(activity);
            title.setText(titleS.get(i));
            // Titles are measured at the default text size, which is also the size setTitle leaves
            // them at.
            measureWidth.add(title.getPaint().measureText(titleS.get(i)));
        }
        measureWidthS.add(measureWidth);

        measureWidth = new ArrayList<>();
        for (int i = 0; i < contentS.size(); i++) {
            for (int j = 0; j < contentS.get(i).size(); j++) {
                AppCompatTextView content = new AppCompatTextView(activity);
                // Cells are measured at 14sp, the size setContent gives them, so measured and
                // drawn widths agree.
                content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);

                // For multi-line text only the widest line counts. The first line adds the entry
                // at index j, and later lines replace it when wider, so lines of 30 and 45 pixels
                // give 45.
                if (contentS.get(i).get(j).contains("\n")) {
                    String[] data = contentS.get(i).get(j).split("\n");
                    for (int k = 0; k < data.length; k++) {
                        content.setText(data[k]);

                        Paint paint = content.getPaint();
                        if (k == 0) {
                            measureWidth.add(paint.measureText(data[k]));
                        } else {
                            if (paint.measureText(data[k]) > measureWidth.get(j)) {
                                measureWidth.set(j, paint.measureText(data[k]));
                            }
                        }
                    }
                } else {
                    content.setText(contentS.get(i).get(j));
                    measureWidth.add(content.getPaint().measureText(contentS.get(i).get(j)));
                }
            }

            measureWidthS.add(measureWidth);
            measureWidth = new ArrayList<>();
        }

        measureWidth = new ArrayList<>();

        // Takes the column-wise maximum over all measured rows; i == 0 seeds the result with the
        // title widths, which also sets how many columns it has.
        for (int i = 0; i < measureWidthS.size(); i++) {
            for (int j = 0; j < measureWidthS.get(i).size(); j++) {
                if (i == 0) {
                    measureWidth.add(measureWidthS.get(i).get(j));
                } else {
                    if (measureWidthS.get(i).get(j) > measureWidth.get(j)) {
                        measureWidth.set(j, measureWidthS.get(i).get(j));
                    }
                }
            }
        }

        // Both builders get the same widths, so header cells and row cells line up.
        setTitle(measureWidth);
        setContent(measureWidth);
    }

    /**
     * Builds one header view per displayed title at its column width and adds them to the header
     * row. The first column gets a full 8dp left margin and the last a full 8dp right margin.
     * Inner edges get half on each side, so neighbouring columns end up 8dp apart.
     */
    private void setTitle(ArrayList<Float> measureWidth) {
        title.removeAllViews();

        // 8dp converted to pixels, used for the outer margins and the vertical padding.
        int padding = MyTool.density(activity, 8);
        int margin;

        for (int i = 0; i < titleS.size(); i++) {
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    Math.round(measureWidth.get(i)), ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i == 0)
                margin = padding;
            else
                margin = padding / 2;
            {
                // 左、上、右、下
                titleParams.setMargins(margin, 0, i == titleS.size() - 1 ? padding : padding / 2, 0);
            }
            {
                titleParams.gravity = Gravity.CENTER;
            }
            AppCompatTextView titleView = new AppCompatTextView(activity);
            titleView.setText(titleS.get(i));
            {
                titleView.setTextColor(ContextCompat.getColor(activity, R.color.black));
                titleView.setPadding(0, padding, 0, padding);
                titleView.setGravity(Gravity.CENTER);
                titleView.setLayoutParams(titleParams);
            }

            titleViewS.add(titleView);
        }

        // 將標題物件加入標題列
        for (View titleView : titleViewS)
            title.addView(titleView);

        // Scrolling the header records the offset and moves every registered row holder to it, so
        // all rows follow the header.
        scrollView.setListener((scrollX, scrollY, oldX, oldY) -> {
            x = scrollX;
            y = scrollY;

            for (TableAdapter.ViewHolder holder : holderS) {
                holder.scrollView.scrollTo(scrollX, scrollY);
            }
        });
    }

    /**
     * Builds the cell views for every row up front, with the header's margins, 14sp text and half
     * the vertical padding, and stores them per row in contentViewS for the adapter to attach.
     */
    private void setContent(ArrayList<Float> measureWidth) {
        int padding = MyTool.density(activity, 8);
        int margin = 0;

        // 單列的內容物件
        ArrayList<View> contentView = new ArrayList<>();

        for (int i = 0; i < contentS.size(); i++) {
            for (int j = 0; j < contentS.get(i).size(); j++) {
                LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                        Math.round(measureWidth.get(j)), ViewGroup.LayoutParams.WRAP_CONTENT);
                if (j == 0)
                    margin = padding;
                else
                    margin = padding / 2;
                {
                    // 左、上、右、下
                    contentParams.setMargins(margin, 0, j == contentS.get(i).size() - 1 ? padding : padding / 2, 0);
                }
                {
                    contentParams.gravity = Gravity.CENTER;
                }
                AppCompatTextView cell = new AppCompatTextView(activity);
                cell.setText(contentS.get(i).get(j));
                {
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                    cell.setTextColor(ContextCompat.getColor(activity, R.color.black));
                    cell.setPadding(0, padding / 2, 0, padding / 2);
                    cell.setGravity(Gravity.CENTER);
                    cell.setLayoutParams(contentParams);
                }

                contentView.add(cell);
            }

            // A fresh list per row keeps each row's cells separate; entry i of contentViewS is
            // what the adapter attaches at position i.
            contentViewS.add(contentView);
            contentView = new ArrayList<>();
        }

        LinearLayoutManager manager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(manager);
        // Sets how many off-screen row views RecyclerView keeps cached, here the header count plus
        // the row count.
        recyclerView.setItemViewCacheSize(titleViewS.size() + contentViewS.size());

        TableAdapter adapter = new TableAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * One item per content row. Binding attaches that row's prebuilt cells and registers the
     * holder in holderS, so scrolls can be mirrored to it.
     */
    class TableAdapter extends RecyclerView.Adapter<TableAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated against the parent for layout params but not attached, because RecyclerView
            // adds the view itself.
            View layout = LayoutInflater.from(activity).inflate(R.layout.item_table, parent, false);

            return new ViewHolder(layout);
        }

        @Override
        public int getItemCount() {
            // Counts the rows only, so an empty result shows just the header.
            return contentS.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Registered so the header's and other rows' scroll listeners can move this holder
            // too; the set holds each holder once.
            holderS.add(holder);

            for (View view : contentViewS.get(position))
                holder.layout.addView(view);

            // 奇數位置的列套用背景色
            if (position % 2 == 1) {
                // Only odd positions are tinted, giving alternating row colours.
                holder.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.sub));
            }

            // Posted so it runs after the newly added cells are laid out, bringing a freshly shown
            // row to the current offset.
            holder.scrollView.post(() -> {
                holder.scrollView.scrollTo(x, y);
            });
            // Scrolling any row stores the offset and moves the header and every registered
            // holder, this one included, to the same position.
            holder.scrollView.setListener((scrollX, scrollY, oldX, oldY) -> {
                x = scrollX;
                y = scrollY;

                scrollView.scrollTo(scrollX, scrollY);

                for (ViewHolder hold : holderS) {
                    hold.scrollView.scrollTo(scrollX, scrollY);
                }
            });
        }

        /**
         * Holds the row's scroll view and cell container; a click on the container opens the
         * detail screen for that row.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            @BindView(R.id.scrollView) MyScrollView scrollView;
            @BindView(R.id.layout) LinearLayout layout;

            ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }

            /**
             * Sends every title and the clicked row's full values, hidden columns included, to
             * ApplicationActivity, along with menu settings from the saved 進件重傳 entry. Returns
             * early when there are no rows.
             */
            @OnClick(R.id.layout)
            void click() {
                if (allContent.size() == 0)
                    return;

                Intent intent = new Intent(activity, ApplicationActivity.class);
                intent.putExtra("title", allTitle);
                // The binding position indexes allContent directly, since allContent has one entry
                // per adapter item in the same order.
                intent.putExtra("data", allContent.get(getBindingAdapterPosition()));

                // If the saved entry is not JSON or lacks a key, the error is printed. The
                // activity still starts with title and data plus any extras put before the failing
                // key.
                try {
                    JSONObject data = new JSONObject(save.get("進件重傳"));
                    intent.putExtra("name", data.getString("選單名稱"));
                    intent.putExtra("url", data.getString("函式url"));
                    intent.putExtra("code", data.getString("自定功能代碼"));
                    intent.putExtra("button", data.getString("執行按鈕名稱"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                startActivity(intent);
            }

        }
    }

    /**
     * Closes this screen and returns to the previous one.
     */
    @OnClick(R.id.back)
    void back() {
        finish();
    }
}
