/*
 * Shows a list of news items. It reads a stored configuration under the "最新消息" key, asks the
 * "FTWS011B" service for query fields and builds them through FuckingTool. After selecting each
 * spinner's preset, it sends the field values to the configured "函式url" when
 * FuckingTool.checkValue returns false. The reply rows fill four parallel lists that share one
 * index, and MyAdapter renders them. A SparseBooleanArray keyed by position records which rows are
 * expanded, and tapping a row flips its flag and rebinds it. The steps run in the order onCreate,
 * init, get, setRecyclerView, with each later step started from an ApiTask callback.
 */
package ted.android.fartrustapplication;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends AppCompatActivity
{
    /**
     * Kept as a field so the lambdas and the inner adapter can pass the activity wherever a
     * Context or activity is needed.
     */
    private final AppCompatActivity activity = this;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.mid)
    AppCompatTextView mid;
    /**
     * Holds the dynamic query widgets built from the FTWS011B rows; init's callback replaces the
     * whole list before get() walks it.
     */
    private ArrayList<View> array = new ArrayList<>();
    private MySave save;
    private JSONObject object;
    /**
     * These four lists are parallel: index i in each belongs to the same news row, so every reply
     * row appends to all four together.
     */
    private final ArrayList<String> titleS = new ArrayList<>();
    private final ArrayList<String> dateS = new ArrayList<>();
    private final ArrayList<String> contentS = new ArrayList<>();
    private final ArrayList<String> typeS = new ArrayList<>();
    /**
     * Expanded state per adapter position; SparseBooleanArray.get returns false for any position
     * never put.
     */
    private final SparseBooleanArray booleanArray = new SparseBooleanArray();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        MyTool.adjustFontScale(activity);

        setContentView(R.layout.activity_news);

        // Binding must follow setContentView so the annotated views exist when they are looked up.
        ButterKnife.bind(activity);

        save = new MySave(activity);

        // The header text comes from the launching intent's "name" extra; without extras the
        // header keeps its layout text.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            String name = bundle.getString("name");

            mid.setText(name);
        }

        try
        {
            // A malformed stored configuration ends setup here with only a logged stack trace,
            // leaving the list empty.
            init();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void init() throws JSONException
    {
        // The stored entry must be JSON holding "自定功能代碼" and, for get(), "函式url"; getString throws
        // if either key is absent.
        object = new JSONObject(save.get("最新消息"));

        // The request carries two values, LoginInfo and Arguments, each a JSON object serialized
        // to a string; the token from MySave goes into LoginInfo.
        HashMap<String, String> map = new HashMap<>();
        JSONObject loginInfo = new JSONObject();
        loginInfo.put("程式代碼", "FTAPP014");
        loginInfo.put("免驗證通行碼", save.getToken());
        JSONObject arguments = new JSONObject();
        arguments.put("APP代碼", "FTAPP014");
        arguments.put("自定功能代碼", object.getString("自定功能代碼"));
        map.put("LoginInfo", loginInfo.toString());
        map.put("Arguments", arguments.toString());
        new ApiTask(activity, "FTWS011B", map, obj ->
        {
            try
            {
                // Here Row is read only as an array, so a reply whose Row is a single object
                // throws and is only logged.
                JSONArray jsonArray = obj.getJSONObject("DataTable").getJSONArray("Row");

                array = new ArrayList<>(FuckingTool.init(activity, jsonArray));
                get();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }).start();
    }

    private void get() throws JSONException
    {
        //預設值
        for (int i = 0; i < array.size(); i++)
        {
            if (array.get(i) instanceof FuckingSpinner)
            {
                FuckingSpinner spinner = (FuckingSpinner) array.get(i);

                LinkedHashMap<String, String> LMap = new LinkedHashMap<>(spinner.HashMap());

                // j counts entries in the map's iteration order, and the matching value's count
                // becomes the spinner index; for example, a preset equal to the third value
                // selects index 2.
                int j = 0;
                for (String key : LMap.keySet())
                {
                    String value = LMap.get(key);
                    if (value == null)
                    {
                        return;
                    }
                    if (value.equals(spinner.Preset()))
                    {
                        spinner.setSelection(j);
                        break;
                    }
                    j++;
                }
            }
        }

        // The news request is sent only when checkValue returns false; otherwise nothing is
        // fetched and the list stays empty.
        if (!FuckingTool.checkValue(activity, array))
        {
            HashMap<String, String> params = new HashMap<>(FuckingTool.getValue(activity, array));
            new ApiTask(activity, object.getString("函式url"), params, obj ->
            {
                try
                {
                    JSONObject jsonObject = obj.getJSONObject("最新消息清單");
                    // optJSONArray returns null when Row is a single object instead of an array,
                    // and the else branch then reads that one object as the only row.
                    JSONArray jsonArray = jsonObject.optJSONArray("Row");

                    if (jsonArray != null)
                    {
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            // This local shadows the configuration field object, but only inside
                            // the loop body.
                            JSONObject object = jsonArray.getJSONObject(i);

                            titleS.add(object.getString("主旨"));
                            dateS.add(object.getString("公告日期"));
                            contentS.add(object.getString("內容"));
                            typeS.add(object.getString("內容類別"));
                        }
                    }
                    else
                    {
                        JSONObject object = jsonObject.getJSONObject("Row");

                        titleS.add(object.getString("主旨"));
                        dateS.add(object.getString("公告日期"));
                        contentS.add(object.getString("內容"));
                        typeS.add(object.getString("內容類別"));
                    }

                    // Runs only after the lists are filled, so the adapter's first item count
                    // covers every row.
                    setRecyclerView();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    private void setRecyclerView()
    {
        // Every row starts collapsed; keys that are absent would also read as false.
        for (int i = 0; i < titleS.size(); i++)
        {
            booleanArray.put(i, false);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        MyAdapter adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);
    }

    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder>
    {
        @Override
        public int getItemCount()
        {
            // The title list drives the count, so the other three lists must be at least this
            // long.
            return titleS.size();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_news, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, final int position)
        {
            holder.title.setText(titleS.get(position));
            holder.date.setText(dateS.get(position));

            // A type of "HTML", in any case, means the content is a URL loaded into the WebView;
            // any other type shows the content as plain text.
            if (typeS.get(position).equalsIgnoreCase("HTML"))
            {
                holder.content.setVisibility(View.GONE);
                holder.webView.setVisibility(View.VISIBLE);

                holder.webView.loadUrl(contentS.get(position));

                boolean expanded = booleanArray.get(position);

                ViewGroup.LayoutParams linearParams = holder.webView.getLayoutParams();
                // Collapsed HTML rows get a fixed height of MyTool.density(activity, 64), and
                // expanded ones wrap the page.
                linearParams.height = expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : MyTool.density(activity, 64);
                holder.webView.setLayoutParams(linearParams);

                holder.expand.setImageResource(expanded ? R.mipmap.less : R.mipmap.add);
            }
            else
            {
                holder.content.setVisibility(View.VISIBLE);
                holder.webView.setVisibility(View.GONE);

                holder.content.setText(contentS.get(position));

                boolean expanded = booleanArray.get(position);

                // Collapsed text shows three lines ending in an ellipsis, and expanding removes
                // both limits. Both branches set the values on every bind because holders are
                // recycled between rows.
                holder.content.setMaxLines(expanded ? Integer.MAX_VALUE : 3);
                holder.content.setEllipsize(expanded ? null : TextUtils.TruncateAt.END);
                holder.expand.setImageResource(expanded ? R.mipmap.less : R.mipmap.add);
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder
        {
            @BindView(R.id.expand)
            AppCompatImageView expand;
            @BindView(R.id.title)
            AppCompatTextView title;
            @BindView(R.id.date)
            AppCompatTextView date;
            @BindView(R.id.content)
            AppCompatTextView content;
            @BindView(R.id.webView)
            WebView webView;

            /**
             * Each holder configures its WebView once, at creation; later binds change only the
             * URL, the height and the icon.
             */
            ViewHolder(View view)
            {
                super(view);

                ButterKnife.bind(this, view);

                content.setTextIsSelectable(true);

                webView.setWebChromeClient(new WebChromeClient());

                WebSettings webViewSettings = webView.getSettings();
                //支持js
                webViewSettings.setJavaScriptEnabled(true);
                //解析js中window.open()
                webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webViewSettings.setLoadWithOverviewMode(true);
                //自适应屏幕
                webViewSettings.setUseWideViewPort(true);
                webViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                //自动加载图片
                webViewSettings.setLoadsImagesAutomatically(true);

                //允许https页面加载http图片等被动内容
                webViewSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            @OnClick
            void click()
            {
                // Flips the flag for the holder's current position and rebinds only that row, so
                // onBindViewHolder applies the new height or line limit and the matching icon.
                booleanArray.put(getBindingAdapterPosition(), !booleanArray.get(getBindingAdapterPosition()));
                notifyItemChanged(getBindingAdapterPosition());
            }
        }
    }

    /**
     * Connected to R.id.back by the binding class; closing the activity returns to the previous
     * screen.
     */
    @OnClick(R.id.back)
    void back()
    {
        finish();
    }
}
