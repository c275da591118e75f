/*
 * Lists a user's installment cases, fetched from a remote service. onCreate shows the name from
 * the intent extras and keeps the url, then get sends the login and device JSON stored in MySave
 * through BillTask. The response callback appends each case's fields to eight parallel lists at
 * the same index and then installs MyAdapter, which reads those lists by row position. A response
 * holding a single case object, rather than an array, also opens BillDetailActivity for that case
 * at once. Tapping a row opens the same detail screen with that row's values.
 */
package ted.android.fartrustapplication;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillActivity extends AppCompatActivity {
    /**
     * Holds this activity as a Context for the inner adapter, the holder and the response lambda.
     */
    private final AppCompatActivity activity = this;

    private MySave mySave;

    @BindView(R.id.mid)
    AppCompatTextView mid;
    @BindView(R.id.total)
    AppCompatTextView total;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    private String url;
    /**
     * Parallel lists with one entry per case. Every case adds exactly one value to each of the
     * eight lists, so index i always refers to the same case. Row count is taken from titleS
     * alone, so the lists must stay the same length.
     */
    private final ArrayList<String> topS = new ArrayList<>();
    private final ArrayList<String> titleS = new ArrayList<>();
    private final ArrayList<String> case_numberS = new ArrayList<>();
    private final ArrayList<String> total_numberS = new ArrayList<>();
    private final ArrayList<String> alreadyS = new ArrayList<>();
    private final ArrayList<String> outS = new ArrayList<>();
    private final ArrayList<String> fuckS = new ArrayList<>();
    private final ArrayList<String> hintS = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_bill);
        // Binding must come after setContentView, because the required lookups search the content
        // just set and would throw before it exists.
        ButterKnife.bind(activity);
        mySave=new MySave(activity);

        Bundle bundle = getIntent().getExtras();
        // With no extras, no request is sent and the list stays empty.
        if (bundle != null) {
            mid.setText(bundle.getString("name"));
            url = bundle.getString("url");
            try {
                get();
            } catch (JSONException e) {
                // A JSONException raised while building the request is only printed, which leaves
                // the screen with no rows.
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a form of two entries, LoginInfo and Arguments, each a JSON object serialized to a
     * string. It then starts BillTask against the url from the extras and parses the reply in the
     * callback.
     */
    private void get() throws JSONException {
        HashMap<String, String> data = new HashMap<>();
        JSONObject loginInfo = new JSONObject();
        loginInfo.put("來源", "免卡分期APP");
        loginInfo.put("ID", mySave.getAccount());
        loginInfo.put("密碼", mySave.get("##密碼"));
        loginInfo.put("登入序號", "@@@@");
        //Arguments
        JSONObject arguments = new JSONObject();
        arguments.put("手機系統", "A");
        arguments.put("手機序號", mySave.getPush());
        data.put("LoginInfo", loginInfo.toString());
        data.put("Arguments", arguments.toString());
        new BillTask(activity, url, data, response -> {
            // getJSONObject throws if the reply has no case-list object. optJSONArray returns null
            // when "案件" is a single object instead of an array, and that null picks the
            // single-case branch.
            JSONObject jsonObject = response.getJSONObject("案件清單");
            JSONArray jsonArray = jsonObject.optJSONArray("案件");
            if (jsonArray != null) {
                // optString returns an empty string for a missing key, so each list still gets one
                // entry per case and the lengths stay equal.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.optJSONObject(i);
                    topS.add(json.optString("商品類別"));
                    titleS.add(json.optString("商品內容"));
                    case_numberS.add(json.optString("案件編號"));
                    total_numberS.add(json.optString("總期數"));
                    alreadyS.add(json.optString("已繳期數"));
                    outS.add(json.optString("逾期數"));
                    fuckS.add(json.optString("違約金"));
                    hintS.add(json.optString("提醒文字2"));
                }
            } else {
                // A single case opens its details directly
                JSONObject json = jsonObject.getJSONObject("案件");
                topS.add(json.optString("商品類別"));
                titleS.add(json.optString("商品內容"));
                case_numberS.add(json.optString("案件編號"));
                total_numberS.add(json.optString("總期數"));
                alreadyS.add(json.optString("已繳期數"));
                outS.add(json.optString("逾期數"));
                fuckS.add(json.optString("違約金"));
                hintS.add(json.optString("提醒文字2"));
                Intent intent = new Intent(activity, BillDetailActivity.class);
                intent.putExtra("top", topS.get(0));
                intent.putExtra("title", titleS.get(0));
                intent.putExtra("code", case_numberS.get(0));
                intent.putExtra("total", total_numberS.get(0));
                intent.putExtra("already", alreadyS.get(0));
                intent.putExtra("out", outS.get(0));
                intent.putExtra("hint", hintS.get(0));
                startActivity(intent);
            }
            // Shows the number of cases. For example, an array of three cases gives titleS size 3,
            // and "3" is passed into the total_case string.
            total.setText(getString(R.string.total_case, Integer.toString(titleS.size())));
            setRecyclerView();
        }).start();
    }

    /**
     * A new adapter is installed after the lists are filled. get runs once from onCreate, so the
     * lists are filled only once.
     */
    private void setRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new MyAdapter());
    }

    /**
     * Reads straight from the activity's parallel lists, keeping no copy of its own.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        @Override
        public int getItemCount() {
            return titleS.size();
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_bill, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.top.setText(topS.get(position));
            holder.title.setText(titleS.get(position));
            // The title is hidden when it is blank after trimming. The hint below is hidden only
            // when it is empty, so a hint of spaces still shows.
            holder.title.setVisibility(titleS.get(position).trim().isEmpty() ? View.GONE : View.VISIBLE);
            holder.case_number.setText(getString(R.string.case_number, case_numberS.get(position)));
            holder.total_number.setText(getString(R.string.time, total_numberS.get(position)));
            holder.already.setText(getString(R.string.time, alreadyS.get(position)));
            holder.out.setText(getString(R.string.time, outS.get(position)));
            holder.fuck.setText(fuckS.get(position));
            holder.hint.setText(hintS.get(position));
            holder.hint.setVisibility(TextUtils.isEmpty(hintS.get(position)) ? View.GONE : View.VISIBLE);

            // The overdue count and its label are shown only when the value is not blank and is
            // not exactly "0". For example, "2" shows them and "0" or " " hides them. Because the
            // test compares text, "00" would show them.
            if (!outS.get(position).trim().isEmpty() && !outS.get(position).equals("0")) {
                holder.out.setVisibility(View.VISIBLE);
                holder.time_out.setVisibility(View.VISIBLE);
            } else {
                holder.out.setVisibility(View.GONE);
                holder.time_out.setVisibility(View.GONE);
            }

            // The penalty amount and its label fuck_money follow the same rule as the overdue
            // count. Visibility is set in both branches because holders are recycled and would
            // otherwise keep the previous row's state.
            if (!fuckS.get(position).trim().isEmpty() && !fuckS.get(position).equals("0")) {
                holder.fuck.setVisibility(View.VISIBLE);
                holder.fuck_money.setVisibility(View.VISIBLE);
            } else {
                holder.fuck.setVisibility(View.GONE);
                holder.fuck_money.setVisibility(View.GONE);
            }
        }

        /**
         * Its view fields are filled by the generated binding. total_number comes from the item
         * layout's R.id.total, which is not the activity's total view.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.top)
            AppCompatTextView top;
            @BindView(R.id.title)
            AppCompatTextView title;
            @BindView(R.id.case_number)
            AppCompatTextView case_number;
            @BindView(R.id.total)
            AppCompatTextView total_number;
            @BindView(R.id.already)
            AppCompatTextView already;
            @BindView(R.id.out)
            AppCompatTextView out;
            @BindView(R.id.time_out)
            AppCompatTextView time_out;
            @BindView(R.id.fuck)
            AppCompatTextView fuck;
            @BindView(R.id.fuck_money)
            AppCompatTextView fuck_money;
            @BindView(R.id.hint)
            AppCompatTextView hint;

            ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }

            /**
             * With no id given, the click is bound to the whole row view. The position is read
             * when the click happens, so it matches the adapter's current index. The extra keys
             * match those that BillDetailActivity reads. The penalty value is not passed.
             */
            @OnClick
            void onClick() {
                int position = getBindingAdapterPosition();
                Intent intent = new Intent(activity, BillDetailActivity.class);
                intent.putExtra("top", topS.get(position));
                intent.putExtra("title", titleS.get(position));
                intent.putExtra("code", case_numberS.get(position));
                intent.putExtra("total", total_numberS.get(position));
                intent.putExtra("already", alreadyS.get(position));
                intent.putExtra("out", outS.get(position));
                intent.putExtra("hint", hintS.get(position));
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
