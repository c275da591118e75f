/*
 * Shows one case's header from intent extras and its bills fetched from a service. onCreate fills
 * the header and keeps the case number, then get sends the stored login JSON plus that number
 * through BillTask. The reply fills five parallel lists that MyAdapter reads by position. Each row
 * shows an amount, a due date and a status button. Tapping the button on a bill with no payment
 * status opens PayActivity for that bill.
 */
package ted.android.fartrustapplication;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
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

public class BillDetailActivity extends AppCompatActivity {
    private final AppCompatActivity activity = this;

    private MySave mySave;

    @BindView(R.id.top)
    AppCompatTextView top;
    @BindView(R.id.content)
    AppCompatTextView content;
    @BindView(R.id.case_number)
    AppCompatTextView case_number;
    @BindView(R.id.time_total)
    AppCompatTextView time_total;
    @BindView(R.id.time_already)
    AppCompatTextView time_already;
    @BindView(R.id.time_out)
    AppCompatTextView time_out;
    @BindView(R.id.hint)
    AppCompatTextView hint;

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    /**
     * The case number from the extras. It is shown in the header, sent in the request and passed
     * on to PayActivity.
     */
    private String code;

    /**
     * Parallel lists, one entry per bill, kept the same length by adding to all five together. Row
     * count is taken from pay_statusS.
     */
    private final ArrayList<String> pay_statusS = new ArrayList<>();
    private final ArrayList<String> moneyS = new ArrayList<>();
    private final ArrayList<String> out_statusS = new ArrayList<>();
    private final ArrayList<String> dateS = new ArrayList<>();
    private final ArrayList<String> typeS = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_bill_detail);
        ButterKnife.bind(activity);
        mySave = new MySave(activity);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            code = bundle.getString("code");
            top.setText(bundle.getString("top"));
            content.setText(bundle.getString("title"));
            // setText(null) leaves the text empty, so a missing title hides the content line.
            content.setVisibility(TextUtils.isEmpty(content.getText()) ? View.GONE : View.VISIBLE);
            case_number.setText(getString(R.string.case_number, code));
            time_total.setText(getString(R.string.time, bundle.getString("total")));
            time_already.setText(getString(R.string.time, bundle.getString("already")));
            time_out.setText(getString(R.string.time, bundle.getString("out")));
            String text = bundle.getString("hint");
            hint.setText(text);
            // The hint is shown only when the extra is non-empty.
            hint.setVisibility(!TextUtils.isEmpty(text) ? View.VISIBLE : View.GONE);
            try {
                get();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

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
        // The case number is added to the same login and device arguments that the case list
        // sends, so the service can return that case's bills.
        arguments.put("案件編號", code);
        data.put("LoginInfo", loginInfo.toString());
        data.put("Arguments", arguments.toString());
        // The service name here is a fixed constant, not a url from the extras, and the task is
        // run with execute().
        new BillTask(activity, "FT_APP03X_007", data, response -> {
            JSONObject jsonObject = response.getJSONObject("帳單清單");
            JSONArray jsonArray = jsonObject.optJSONArray("帳單");
            // An array gives one row per bill. A single "帳單" object becomes a one-row list. If it
            // is neither, getJSONObject throws.
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.optJSONObject(i);
                    pay_statusS.add(json.optString("繳費狀態"));
                    moneyS.add(json.optString("應繳金額"));
                    out_statusS.add(json.optString("逾期狀態"));
                    dateS.add(json.optString("應繳款日"));
                    typeS.add(json.optString("類別"));
                }
            } else {
                JSONObject json = jsonObject.getJSONObject("帳單");
                pay_statusS.add(json.optString("繳費狀態"));
                moneyS.add(json.optString("應繳金額"));
                out_statusS.add(json.optString("逾期狀態"));
                dateS.add(json.optString("應繳款日"));
                typeS.add(json.optString("類別"));
            }
            // Installs the adapter only after the lists are filled, so getItemCount sees every
            // bill.
            setRecyclerView();
        }).execute();
    }

    private void setRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new MyAdapter());
    }

    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        @Override
        public int getItemCount() {
            return pay_statusS.size();
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_bill_detail, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.money.setText(moneyS.get(position));
            holder.pay_date.setText(getString(R.string.pay_date, dateS.get(position)));
            // Text color defaults to white and becomes black only for a paid bill. bg is assigned
            // in every branch. The branches are checked in order: payment status, then overdue
            // status, then the plain pay label. For example, an empty payment status with a
            // non-empty overdue status shows the overdue text on a red background in white.
            int color = R.color.white, bg;
            if (!TextUtils.isEmpty(pay_statusS.get(position))) {
                holder.pay_go.setText(pay_statusS.get(position));
                color = R.color.black;
                bg = R.drawable.sub_solid_round;
            } else if (!TextUtils.isEmpty(out_statusS.get(position))) {
                holder.pay_go.setText(out_statusS.get(position));
                bg = R.drawable.red_solid_round;
            } else {
                holder.pay_go.setText(R.string.pay_go);
                bg = R.drawable.main_solid_round;
            }
            // Background and color are set on every bind because recycled holders keep the last
            // row's styling.
            holder.pay_go.setBackgroundResource(bg);
            holder.pay_go.setTextColor(ContextCompat.getColor(activity, color));
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.money)
            AppCompatTextView money;
            @BindView(R.id.pay_date)
            AppCompatTextView pay_date;
            @BindView(R.id.pay_go)
            AppCompatButton pay_go;

            ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }

            @OnClick(R.id.pay_go)
            void onClick() {
                // This uses the same payment-status test that picked the button label. Rows with
                // only an overdue status, or with no status at all, go on to the payment screen.
                int position = getBindingAdapterPosition();
                // Already paid bills cannot be paid again
                if (!TextUtils.isEmpty(pay_statusS.get(position))) return;
                // PayActivity receives a screen title from a string resource, the case number, and
                // this bill's due date and type.
                Intent intent = new Intent(activity, PayActivity.class);
                intent.putExtra("name", getString(R.string.shop_pay));
                intent.putExtra("code", code);
                intent.putExtra("date", dateS.get(position));
                intent.putExtra("type", typeS.get(position));
                startActivity(intent);
            }
        }
    }

    @OnClick(R.id.back)
    void back() {
        finish();
    }
}
