/*
 * Shows a payment screen with a horizontal strip of store images and a horizontally paged list of
 * bills, each with amount, ATM details and up to three barcodes. onCreate reads the intent extras
 * and calls get, which builds a login form and hands it to BillTask. BillTask's callback fills the
 * store list and calls setShop, then fills the per-bill lists and calls setBill. The two adapters
 * read those lists by index, and the scroll listener and the next/last buttons share the position
 * field to move one page at a time.
 */
package ted.android.fartrustapplication;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends AppCompatActivity {
    /**
     * Same object as this, kept so the adapters and lambdas can pass the activity as a Context.
     */
    private final AppCompatActivity activity = this;
    @BindView(R.id.mid)
    AppCompatTextView mid;

    @BindView(R.id.shopRecyclerView)
    RecyclerView shopRecyclerView;
    @BindView(R.id.billRecyclerView)
    RecyclerView billRecyclerView;
    @BindView(R.id.next)
    AppCompatButton next;
    @BindView(R.id.last)
    AppCompatButton last;

    /**
     * Values handed to Glide.load for the store strip, one per key of the "繳款超商" object, in the
     * iterator's order.
     */
    private final ArrayList<String> shopS = new ArrayList<>();
    /**
     * typeS through showS are parallel lists: entry i of each belongs to bill page i, so every
     * bill must add exactly one entry to each, and titleS.size() serves as the bill count.
     */
    private final ArrayList<String> typeS = new ArrayList<>();
    private final ArrayList<String> titleS = new ArrayList<>();
    private final ArrayList<String> outS = new ArrayList<>();
    private final ArrayList<String> atmS = new ArrayList<>();
    private final ArrayList<String> timeS = new ArrayList<>();
    private final ArrayList<String> moneyS = new ArrayList<>();
    /**
     * One inner list per bill with exactly three strings, in the order 條碼1, 條碼2, 條碼3.
     */
    private final ArrayList<ArrayList<String>> barcodeS = new ArrayList<>();
    private final ArrayList<String> infoS = new ArrayList<>();
    /**
     * True only when the bill's "顯示條碼" value is exactly "Y".
     */
    private final ArrayList<Boolean> showS = new ArrayList<>();
    /**
     * notice1, notice2 and hint are single values from the reply, shown unchanged on every bill
     * page.
     */
    private String notice1;
    private String notice2;
    /**
     * Taken from "提醒文字2"; when the reply holds a list of bills it is overwritten per bill, so the
     * last bill's value appears on all pages.
     */
    private String hint;

    /**
     * Used as the request target unless code, date and type are all present.
     */
    private String url; // 請求網址
    private String date; // 請求參數
    private String code; // 請求參數
    private String type; // 請求參數

    private MySave mySave;
    /**
     * Starts at 0 and changes only when bill scrolling comes to rest.
     */
    private int position; // 內容頁面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_pay);
        ButterKnife.bind(activity);

        mySave = new MySave(activity);

        // Without extras no request is made and both lists stay empty.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mid.setText(bundle.getString("name"));
            url = bundle.getString("url");
            code = bundle.getString("code");
            date = bundle.getString("date");
            type = bundle.getString("type");

            // A JSONException while building the form is only printed, leaving the screen without
            // content.
            try {
                get();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the form, starts BillTask and, in its callback, parses the reply into the activity's
     * lists; JSONException is declared because JSONObject.put can throw it.
     */
    private void get() throws JSONException {
        HashMap<String, String> data = new HashMap<>(); // 傳遞表單

        JSONObject loginInfo = new JSONObject();
        loginInfo.put("來源", "免卡分期APP");
        loginInfo.put("ID", mySave.getAccount());
        loginInfo.put("密碼", mySave.get("##密碼"));
        loginInfo.put("登入序號", "@@@@");

        JSONObject arguments = new JSONObject();
        arguments.put("手機系統", "A");
        arguments.put("手機序號", mySave.getPush());

        String requestUrl = url;
        // All three case fields must be non-null to switch to "FT_APP03X_012"; with date null, for
        // example, only the two phone fields are sent and the request goes to url.
        if (code != null && date != null && type != null) {
            arguments.put("案件編號", code);
            arguments.put("應繳款日", date);
            arguments.put("類別", type);

            requestUrl = "FT_APP03X_012";
        }

        // Both objects travel as JSON text under the form keys "LoginInfo" and "Arguments".
        data.put("LoginInfo", loginInfo.toString());
        data.put("Arguments", arguments.toString());

        // getJSONObject and getString throw JSONException out of this callback when a key is
        // absent, so parsing stops at the first missing field and entries added before that point
        // remain.
        new BillTask(activity, requestUrl, data, result -> {
            JSONObject shopObject = result.getJSONObject("繳款超商");
            Iterator<String> keys = shopObject.keys();
            while (keys.hasNext()) {
                shopS.add(shopObject.optString(keys.next()));
            }

            // Runs before the bill part is parsed, so the store strip is already set even if bill
            // parsing later throws.
            setShop();

            notice1 = result.getString("提醒文字");
            notice2 = result.getString("手續費說明");

            JSONObject jsonObject1 = result.getJSONObject("帳單清單");
            // 有可能是JSONArray
            JSONArray jsonArray = jsonObject1.optJSONArray("帳單");
            // optJSONArray returns null when "帳單" is a single object instead of an array, which
            // selects the else branch; an array of 2 bills appends two entries to each list here.
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    typeS.add(jsonObject.getString("商品類別"));
                    titleS.add(jsonObject.getString("商品內容"));
                    outS.add(jsonObject.getString("逾期狀態"));
                    atmS.add(jsonObject.getString("ATM"));
                    timeS.add(jsonObject.getString("期別資訊"));
                    moneyS.add(jsonObject.getString("應繳金額"));
                    showS.add(jsonObject.getString("顯示條碼").equals("Y"));
                    infoS.add(jsonObject.getString("顯示條碼說明"));
                    ArrayList<String> stringArrayList = new ArrayList<>();
                    stringArrayList.add(jsonObject.getString("條碼1"));
                    stringArrayList.add(jsonObject.getString("條碼2"));
                    stringArrayList.add(jsonObject.getString("條碼3"));
                    barcodeS.add(stringArrayList);
                    hint = jsonObject.getString("提醒文字2");
                }
            }
            // 有可能是JSONObject
            else {
                // Same fields and order as the array branch, for a reply with exactly one bill.
                jsonObject1 = jsonObject1.getJSONObject("帳單");
                typeS.add(jsonObject1.getString("商品類別"));
                titleS.add(jsonObject1.getString("商品內容"));
                outS.add(jsonObject1.getString("逾期狀態"));
                atmS.add(jsonObject1.getString("ATM"));
                timeS.add(jsonObject1.getString("期別資訊"));
                moneyS.add(jsonObject1.getString("應繳金額"));
                showS.add(TextUtils.equals(jsonObject1.getString("顯示條碼"), "Y"));
                infoS.add(jsonObject1.getString("顯示條碼說明"));
                ArrayList<String> stringArrayList = new ArrayList<>();
                stringArrayList.add(jsonObject1.getString("條碼1"));
                stringArrayList.add(jsonObject1.getString("條碼2"));
                stringArrayList.add(jsonObject1.getString("條碼3"));
                barcodeS.add(stringArrayList);
                hint = jsonObject1.getString("提醒文字2");
            }

            // Runs last because its button visibility and adapter read titleS.size(), which is
            // final only now.
            setBill();
        }).start();
    }

    private void setShop() {
        // Horizontal and not reversed, so index 0 is the leftmost store.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        shopRecyclerView.setLayoutManager(layoutManager);
        shopRecyclerView.setAdapter(new ShopAdapter());
    }

    private void setBill() {
        // With 0 or 1 bill the page buttons become INVISIBLE, keeping their space; with 2 or more
        // they show.
        last.setVisibility(titleS.size() == 0 || titleS.size() == 1 ? View.INVISIBLE : View.VISIBLE);
        next.setVisibility(titleS.size() == 0 || titleS.size() == 1 ? View.INVISIBLE : View.VISIBLE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        billRecyclerView.setLayoutManager(layoutManager);
        billRecyclerView.setAdapter(new BillAdapter());
        // Records the page only at SCROLL_STATE_IDLE, so position reflects where a swipe or smooth
        // scroll settled, not a page passed mid-motion.
        billRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView,
                                             int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 停止捲動時記錄目前頁面
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    position = layoutManager.findFirstVisibleItemPosition();
                }
            }
        });
        // Makes each fling settle on a single item instead of coasting freely.
        new PagerSnapHelper().attachToRecyclerView(billRecyclerView);
    }

    @OnClick({R.id.next, R.id.last})
    void onClick(View v) {
        // next scrolls to position + 1 unless that equals the bill count: with 3 bills and
        // position 2 nothing happens; last scrolls back only when position is above 0. Taps during
        // a scroll still use the last settled position.
        switch (v.getId()) {
            case R.id.next:
                if (position + 1 != titleS.size()) {
                    billRecyclerView.smoothScrollToPosition(position + 1);
                }
                break;
            case R.id.last:
                if (position != 0) {
                    billRecyclerView.smoothScrollToPosition(position - 1);
                }
                break;
        }
    }

    /**
     * Both the back and bottom views close the activity.
     */
    @OnClick({R.id.bottom, R.id.back})
    void back() {
        finish();
    }

    /**
     * One item per shopS entry, each showing one image.
     */
    class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_shop, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Glide.with(activity) ties the load to the activity's lifecycle.
            Glide.with(activity).load(shopS.get(position)).into(holder.imageView);
        }

        @Override
        public int getItemCount() {
            return shopS.size();
        }

        /**
         * imageView is filled by ButterKnife.bind in the constructor.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.imageView)
            AppCompatImageView imageView;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }
        }
    }

    /**
     * One page per bill; each bind reads index position from every parallel list.
     */
    class BillAdapter extends RecyclerView.Adapter<BillAdapter.ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_pay, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Here position is the adapter index parameter, hiding the activity's field. For page 2 of
         * 3, R.string.page_number gets 2 and 3. The hint line is the bracket-formatted overdue
         * status followed by hint, or hint alone when the status is empty. In the ATM text, each
         * occurrence of R.string.enter becomes a line break.
         */
        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull BillAdapter.ViewHolder holder, int position) {
            // 筆數
            holder.page_number.setText(getString(R.string.page_number, position + 1, titleS.size()));
            // 類別
            holder.top.setText(typeS.get(position));
            // 標題
            holder.title.setText(titleS.get(position));
            // A blank or whitespace-only title is removed from layout with GONE.
            holder.title.setVisibility(titleS.get(position).trim().isEmpty() ? View.GONE : View.VISIBLE);
            // 期別
            holder.time_number.setText(timeS.get(position));
            // 提醒
            holder.hint.setText((TextUtils.isEmpty(outS.get(position)) ? "" : getString(R.string.bracket, outS.get(position))) + hint);
            // 金額
            holder.money.setText(moneyS.get(position));
            // ATM
            holder.atm.setText(atmS.get(position).replace(getString(R.string.enter), "\n"));
            // 說明
            holder.info.setText(infoS.get(position));
            // 條碼
            if (showS.get(position)) {
                // Showing the barcode group hides the description text; the else branch does the
                // opposite.
                holder.group.setVisibility(View.VISIBLE);
                holder.info.setVisibility(View.GONE);

                // Each bill holds three strings, matching the three caption views, so index i
                // stays in range.
                for (int i = 0; i < barcodeS.get(position).size(); i++) {
                    holder.barcodeTextS[i].setText(barcodeS.get(position).get(i));
                }
                // 尚未記錄條碼尺寸時
                if (mySave.getB_height() == 0 || mySave.getB_width() == 0) {
                    // 等版面配置完成後再取得圖片尺寸
                    holder.barcodeS[0].post(() -> {
                        // Inside post, the view has been laid out, so getHeight and getWidth give
                        // its real size instead of 0. The sizes are stored before the conversion
                        // task is created. On later binds the else branch starts the task at once,
                        // unless a stored size is still 0, in which case this wait repeats.
                        mySave.setB_height(holder.barcodeS[0].getHeight());
                        mySave.setB_width(holder.barcodeS[0].getWidth());
                        // 轉碼
                        new BarcodeTasks(activity, barcodeS.get(position), result -> {
                            // Bitmap i goes into image view i of the holder captured when the task
                            // was started.
                            for (int i = 0; i < result.size(); i++) {
                                holder.barcodeS[i].setImageBitmap(result.get(i));
                            }
                        }).execute();
                    });
                } else {
                    // 轉碼
                    new BarcodeTasks(activity, barcodeS.get(position), result -> {
                        for (int i = 0; i < result.size(); i++) {
                            holder.barcodeS[i].setImageBitmap(result.get(i));
                        }
                    }).execute();
                }
            } else {
                // Without barcodes, only the description text is shown.
                holder.group.setVisibility(View.GONE);
                holder.info.setVisibility(View.VISIBLE);
            }
            // 提醒
            holder.notice1.setText(notice1);
            // The same two notices are set on every page.
            holder.notice2.setText(notice2);
        }

        @Override
        public int getItemCount() {
            // titleS serves as the page count, since all per-bill lists grow together.
            return titleS.size();
        }

        /**
         * All fields are filled by ButterKnife.bind in the constructor; barcodeS and barcodeTextS
         * each hold three views in id order 1, 2, 3.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.page_number)
            AppCompatTextView page_number;
            @BindView(R.id.top)
            AppCompatTextView top;
            @BindView(R.id.title)
            AppCompatTextView title;
            @BindView(R.id.time_number)
            AppCompatTextView time_number;
            @BindView(R.id.money)
            AppCompatTextView money;
            @BindView(R.id.atm)
            AppCompatTextView atm;
            @BindView(R.id.group)
            Group group;
            @BindView(R.id.info)
            AppCompatTextView info;
            @BindView(R.id.notice1)
            AppCompatTextView notice1;
            @BindView(R.id.notice2)
            AppCompatTextView notice2;
            @BindView(R.id.hint)
            AppCompatTextView hint;
            @BindViews({R.id.barcode1, R.id.barcode2, R.id.barcode3})
            AppCompatImageView[] barcodeS;
            @BindViews({R.id.barcode_text1, R.id.barcode_text2, R.id.barcode_text3})
            AppCompatTextView[] barcodeTextS;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }
        }
    }
}
