/*
 * Runs a home screen made of a three-column grid and a side drawer of menu items loaded from the
 * server, a looping image banner with dots, a marquee line, count badges and WorkManager
 * reminders. init() saves each function row in MySave under its 自定功能代碼. get() then loads the menu,
 * and sort() orders it into seven index-aligned lists that both adapters and intent(int) read by
 * position. Most other loads take two calls: FTWS011B returns field rows, FuckingTool collects
 * values from them, and those values go to the row's 函式url. onResume refreshes code tables and
 * badges, and also the banner and marquee once they have loaded.
 */
package ted.android.fartrustapplication;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexActivity extends AppCompatActivity {
    private final AppCompatActivity activity = IndexActivity.this;
    /**
     * Grid column count; sort() pads the menu lists to a multiple of it.
     */
    private final int spanCount = 3;
    /**
     * indexS and the six lists below are parallel: entry i of each describes the same menu row.
     * indexS holds the raw 排序 values and is read only by sort(), which rebuilds the other six in
     * display order.
     */
    private final ArrayList<Integer> indexS = new ArrayList<>();
    private ArrayList<String> nameS = new ArrayList<>();
    private ArrayList<String> imageS = new ArrayList<>();
    private ArrayList<String> urlS = new ArrayList<>();
    private ArrayList<String> codeS = new ArrayList<>();
    private MyAdapter adapter;
    private ArrayList<String> boardS = new ArrayList<>();
    private ArrayList<String> buttonS = new ArrayList<>();
    /**
     * Counts keyed by the names in 案件狀態件數統計; onBindViewHolder looks them up by a cell's menu name.
     * badgeS() adds and overwrites keys but never removes one.
     */
    private final HashMap<String, String> badgeS = new HashMap<>();
    /**
     * Message count from badge(), shown only on the 客製-繳款 cell.
     */
    private int number = 0;
    /**
     * Grid index of the 客製-繳款 cell, set by sort(). It stays -1 until then, or when the menu has no
     * such cell, and badge() does nothing while it is -1.
     */
    private int position = -1;
    /**
     * Number of real banners; the pager holds size + 2 pages and the dot row holds size dots.
     */
    private int size;
    private MySave save;
    //banner
    private final ArrayList<String> bannerS = new ArrayList<>();
    /**
     * Autoplay handler. Non-null means autoplay has started, so setBanner() starts no second one;
     * bannerClear() and onDestroy() remove its callbacks.
     */
    private Handler handler;
    /**
     * Pager pages in order, including the two wrap copies; MyPagerAdapter adds and removes these
     * exact views.
     */
    private final ArrayList<AppCompatImageView> imageViewS = new ArrayList<>();
    /**
     * Click link for each banner, at the same index as bannerS.
     */
    private final ArrayList<String> linkS = new ArrayList<>();
    /**
     * Pager page shown now, 1 to size while settled. Banner k of bannerS is on page k + 1, so
     * linkS.get(currentItem - 1) is its link.
     */
    private int currentItem = 1;
    /**
     * True only while the pager is idle, so a touch that ends after a swipe opens no link.
     */
    private boolean viewPagerClick = true;
    /**
     * Autoplay interval in milliseconds.
     */
    private final int delay = 5000;
    /**
     * Stays true until setBanner() has started autoplay for the first time. Meanwhile onResume()
     * skips banner(), because onCreate() already asked for it.
     */
    private boolean firstBanner = true;
    //MarqueeTextView
    private boolean firstMarquee = true;
    /**
     * From the isShow extra, true when absent; false skips popupWindow().
     */
    private boolean isShow = true;
    //butterKnife
    @BindView(R.id.drawerLayout)
    DrawerLayout drawerLayout;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.drawerView)
    RecyclerView drawerView;
    @BindView(R.id.viewPager)
    ViewPager viewPager;
    @BindView(R.id.dotView)
    RecyclerView dotView;
    @BindView(R.id.marquee)
    MarqueeTextView marquee;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_index);
        // Binds the @BindView fields and click handlers; it must follow setContentView() so that
        // the views exist.
        ButterKnife.bind(activity);
        save = new MySave(activity);
        //get bundle
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // The get extra holds one menu row as JSON. intent(JSONObject) opens its screen at
                // once, before the menu has loaded.
                String get = bundle.getString("get");
                if (!TextUtils.isEmpty(get)) {
                    JSONObject object = new JSONObject(get);
                    intent(object);
                }
                isShow = bundle.getBoolean("isShow", true);
            }

            // getNotice(), popupWindow(), banner() and marquee() read rows that init() stores in
            // save under their 自定功能代碼. On this pass they therefore use rows saved by an earlier
            // init(). A missing row stops the steps after it, so the menu goes first.
            init();
            getNotice();
            if (isShow) {
                popupWindow();
            }
            banner();
            marquee();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks FTWS011B for the field rows of the function saved under 登入彈出視窗, identified by its
     * 自定功能代碼 and the saved token. The rows go to FuckingTool.init, and the resulting views go to
     * setPopup(), which posts their values to that function's 函式url. getNotice(), banner(),
     * marquee() and badgeS() send the same request shape for their own saved rows.
     */
    private void popupWindow() throws JSONException {
        JSONObject inner = new JSONObject(save.get("登入彈出視窗"));
        HashMap<String, String> map = new HashMap<>();
        JSONObject loginInfo = new JSONObject();
        loginInfo.put("程式代碼", "FTAPP014");
        loginInfo.put("免驗證通行碼", save.getToken());
        JSONObject arguments = new JSONObject();
        arguments.put("APP代碼", "FTAPP014");
        arguments.put("自定功能代碼", inner.getString("自定功能代碼"));
        map.put("LoginInfo", loginInfo.toString());
        map.put("Arguments", arguments.toString());
        new ApiTask(activity, "FTWS011B", map, response -> {
            JSONArray rowS = response.getJSONObject("DataTable").getJSONArray("Row");
            ArrayList<View> condition = new ArrayList<>(FuckingTool.init(activity, rowS));
            setPopup(inner.getString("函式url"), condition);
        }).start();
    }

    /**
     * When checkValue() reports true, nothing is sent. The popup function's reply is not used.
     */
    private void setPopup(String url, ArrayList<View> condition) throws JSONException {
        if (FuckingTool.checkValue(activity, condition)) {
            return;
        }
        HashMap<String, String> value = new HashMap<>(FuckingTool.getValue(activity, condition));
        new ApiTask(activity, url, value, response -> {

        }).start();
    }

    /**
     * Same two-step request as popupWindow(), for the function saved under the get_notice string
     * resource; setNotice() schedules reminders from the result.
     */
    private void getNotice() throws JSONException {
        JSONObject inner = new JSONObject(save.get(getString(R.string.get_notice)));
        HashMap<String, String> map = new HashMap<>();
        JSONObject loginInfo = new JSONObject();
        loginInfo.put("程式代碼", "FTAPP014");
        loginInfo.put("免驗證通行碼", save.getToken());
        JSONObject arguments = new JSONObject();
        arguments.put("APP代碼", "FTAPP014");
        arguments.put("自定功能代碼", inner.getString("自定功能代碼"));
        map.put("LoginInfo", loginInfo.toString());
        map.put("Arguments", arguments.toString());
        new ApiTask(activity, "FTWS011B", map, response -> {
            JSONArray rowS = response.getJSONObject("DataTable").getJSONArray("Row");
            ArrayList<View> condition = new ArrayList<>(FuckingTool.init(activity, rowS));
            setNotice(inner.getString("函式url"), condition);
        }).start();

    }

    /**
     * Sends the field values to the notice function and turns its reply into one WorkManager job
     * per reminder, each delayed until the reminder's date and time.
     */
    private void setNotice(String url, ArrayList<View> condition) throws JSONException {
        if (FuckingTool.checkValue(activity, condition)) {
            return;
        }
        HashMap<String, String> value = new HashMap<>(FuckingTool.getValue(activity, condition));
        new ApiTask(activity, url, value, response -> {
            String account = response.getString("登入帳號");
            WorkManager workManager = WorkManager.getInstance(activity);
            // Earlier jobs tagged with this account are cancelled before any check below. A reply
            // with no reminders, or with 是否提醒 other than Y, therefore still clears the reminders
            // scheduled before.
            workManager.cancelAllWorkByTag(account);
            // The reminder table sits under the same key as the saved function row; a reply
            // without it stops here.
            JSONObject inner = response.optJSONObject(getString(R.string.get_notice));
            if (inner == null) {
                return;
            }
            // A single reminder arrives as a Row object rather than a one-item array. An absent or
            // empty Row ends here.
            JSONArray rowS = inner.optJSONObject("Row") != null ? new JSONArray().put(inner.getJSONObject("Row")) : inner.optJSONArray("Row");
            if (rowS == null || rowS.length() == 0) {
                return;
            }
            String alert = response.getString("是否提醒");
            if (!TextUtils.equals(alert, "Y")) {
                return;
            }
            ArrayList<OneTimeWorkRequest> requestS = new ArrayList<>();
            // One Calendar is reused. set() replaces year, month, day, hour and minute but keeps
            // the seconds and milliseconds taken at getInstance(), so every job carries the
            // current second.
            Calendar calendar = Calendar.getInstance();
            long currentTime = System.currentTimeMillis();
            for (int i = 0; i < rowS.length(); i++) {
                JSONObject object = rowS.getJSONObject(i);
                String yyyyMMdd = object.getString("日期");
                String[] hhMM = object.getString("時間").split(":");
                // 日期 is read as eight digits, yyyyMMdd. Characters 0-3 are the year, 4-5 the month
                // less one because Calendar months start at 0, and the rest the day. 時間 splits on
                // the colon, so 09:30 gives hour 9 and minute 30.
                calendar.set(Integer.parseInt(yyyyMMdd.substring(0, 4)), Integer.parseInt(yyyyMMdd.substring(4, 6)) - 1, Integer.parseInt(yyyyMMdd.substring(6)), Integer.parseInt(hhMM[0]), Integer.parseInt(hhMM[1]));
                // The delay is the target time minus now, so a reminder already past gets a delay
                // of zero or less. The account tag lets the next setNotice() cancel the job, and
                // the reminder text goes to the worker under content.
                OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotifyWorker.class).setInitialDelay(calendar.getTimeInMillis() - currentTime, TimeUnit.MILLISECONDS).setInputData(new Data.Builder().putString("content", object.getString("提醒內容")).build()).addTag(account).build();
                requestS.add(request);
            }
            // beginWith() with a list starts all jobs as one continuation of parallel work. The
            // list is never empty here, because an empty Row returned earlier.
            workManager.beginWith(requestS).enqueue();
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // set() reloads the code tables on every resume. banner() and marquee() run here only
        // after their first load has finished, since onCreate() already requested it. badge()
        // waits for the menu, and badgeS() refreshes the cell counts.
        try {
            set();
            if (!firstBanner) {
                banner();
            }
            if (!firstMarquee) {
                marquee();
            }
            badge();
            badgeS();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The autoplay reposts itself, so it is ended with the screen.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Resets banner state before a reload. The pages are taken down while their views are still
     * listed. Dropping the handler lets setBanner() start a fresh autoplay.
     */
    private void bannerClear() {
        viewPager.setAdapter(null);
        dotView.setAdapter(null);
        imageViewS.clear();
        bannerS.clear();
        linkS.clear();
        currentItem = 1;
        if (handler != null) {
            handler.removeCallbacks(runnable);
            handler = null;
        }
    }


    /**
     * Loads banner images and links in two requests like popupWindow(), but passes the field
     * values on without checkValue(). The second reply fills bannerS and linkS, and setBanner()
     * rebuilds the pager.
     */
    private void banner() throws JSONException {
        JSONObject inner = new JSONObject(save.get("輪播圖"));
        HashMap<String, String> map = new HashMap<>();
        JSONObject loginInfo = new JSONObject();
        loginInfo.put("程式代碼", "FTAPP014");
        loginInfo.put("免驗證通行碼", save.getToken());
        JSONObject arguments = new JSONObject();
        arguments.put("APP代碼", "FTAPP014");
        arguments.put("自定功能代碼", inner.getString("自定功能代碼"));
        map.put("LoginInfo", loginInfo.toString());
        map.put("Arguments", arguments.toString());
        new ApiTask(activity, "FTWS011B", map, response -> {
            try {
                JSONArray rowS = response.getJSONObject("DataTable").getJSONArray("Row");
                ArrayList<View> condition = new ArrayList<>(FuckingTool.init(activity, rowS));
                HashMap<String, String> value = new HashMap<>(FuckingTool.getValue(activity, condition));
                new ApiTask(activity, inner.getString("函式url"), value, response1 -> {
                    // The old pages are cleared only once the new list has arrived, so the
                    // previous banners stay visible while the requests run.
                    bannerClear();
                    try {
                        JSONObject table = response1.getJSONObject("輪播圖清單");
                        JSONArray rowS1 = table.optJSONArray("Row");
                        // A single banner arrives as a Row object instead of an array.
                        if (rowS1 == null) {
                            table = table.getJSONObject("Row");
                            bannerS.add(table.getString("內容"));
                            linkS.add(table.getString("點擊URL"));
                        } else {
                            for (int i = 0; i < rowS1.length(); i++) {
                                table = rowS1.getJSONObject(i);
                                bannerS.add(table.getString("內容"));
                                linkS.add(table.getString("點擊URL"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A parse error still goes on to setBanner() with whatever was added; with
                    // nothing added, no pages are built.
                    setBanner();
                }).start();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void setBanner() {
        size = bannerS.size();
        // With no banners there is nothing to page through.
        if (size == 0) {
            return;
        }
        // Pages 0 and size + 1 repeat the last and first banner so the pager can loop
        for (int i = 0; i <= size + 1; i++) {
            AppCompatImageView imageView = new AppCompatImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // With size 3 and banners A, B and C, pages 0 to 4 show C, A, B, C, A.
            if (i == 0) {
                Glide.with(activity).load(bannerS.get(size - 1)).into(imageView);
            } else if (i == size + 1) {
                Glide.with(activity).load(bannerS.get(0)).into(imageView);
            } else {
                Glide.with(activity).load(bannerS.get(i - 1)).into(imageView);
            }
            imageViewS.add(imageView);
        }

        // One dot per real banner, laid out horizontally.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
        dotView.setLayoutManager(linearLayoutManager);
        dotView.setAdapter(new DotAdapter());

        viewPager.setAdapter(new MyPagerAdapter());
        // currentItem is 1 after bannerClear(), so a fresh load opens on the first real banner.
        viewPager.setCurrentItem(currentItem);
        // A reload replaces the listener of the previous pages rather than adding a second one.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Dot i is lit when page i + 1 is selected. On a wrap page (0 or size + 1) no dot
                // matches, so all dots go dark until the idle jump selects the real page and this
                // runs again.
                for (int i = 0; i < size; i++) {
                    DotAdapter.ViewHolder viewHolder = (DotAdapter.ViewHolder) dotView.findViewHolderForAdapterPosition(i);
                    // Stops at the first dot that has no laid-out holder; later dots keep their
                    // previous image.
                    if (viewHolder == null) {
                        break;
                    }
                    if (i == position - 1) {
                        viewHolder.dot.setImageResource(R.drawable.choose_dot);
                    } else {
                        viewHolder.dot.setImageResource(R.drawable.no_choose_dot);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // On settling, a wrap page is swapped without animation for the real page showing
                // the same image: with size 3, page 0 becomes 3 and page 4 becomes 1. currentItem
                // then records the settled page for autoplay and link taps.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (viewPager.getCurrentItem() == 0) {
                        viewPager.setCurrentItem(size, false);
                    } else if (viewPager.getCurrentItem() == size + 1) {
                        viewPager.setCurrentItem(1, false);
                    }
                    currentItem = viewPager.getCurrentItem();
                    viewPagerClick = true;
                } else {
                    viewPagerClick = false;
                }

            }
        });
        // After bannerClear() the handler is null and a new autoplay starts; otherwise the running
        // one is kept.
        if (handler != null) {
            return;
        }
        handler = new Handler();
        handler.postDelayed(runnable, delay);
        firstBanner = false;
    }

    /**
     * Advances one page per delay. With size 3, currentItem goes from 1 to 2 to 3 to 4 by smooth
     * scroll, and page 4, the copy of the first banner, is turned back into 1 by the idle
     * listener. If a step itself lands on 1, the pager jumps there without animation and the
     * runnable runs again at once, so the next move is a smooth scroll to 2.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            currentItem = currentItem % (size + 1) + 1;
            if (currentItem == 1) {
                viewPager.setCurrentItem(currentItem, false);
                handler.post(this);
            } else {
                viewPager.setCurrentItem(currentItem);
                handler.postDelayed(this, delay);
            }
        }
    };

    /**
     * ACTION_DOWN pauses autoplay, and ACTION_UP starts it again after a full delay on a new
     * Handler. A lift while the pager is idle is a tap and opens the current banner's link.
     * Returning false leaves the event to the pager, so swipes still work.
     */
    @OnTouch(R.id.viewPager)
    boolean viewPager(MotionEvent event) {
        // Before the first banners arrive there is neither autoplay nor a link to open.
        if (handler == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handler.removeCallbacks(runnable);
                break;
            case MotionEvent.ACTION_MOVE:

                break;
            case MotionEvent.ACTION_UP:
                handler = new Handler();
                handler.postDelayed(runnable, delay);
                if (viewPagerClick) {
                    MyTool.showWebView(activity, linkS.get(currentItem - 1));
                }
                break;
            case MotionEvent.ACTION_CANCEL:

                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Same two-step request as banner(); the second reply's 跑馬燈清單 sets the marquee text.
     */
    private void marquee() throws JSONException {
        JSONObject inner = new JSONObject(save.get("跑馬燈"));
        HashMap<String, String> map = new HashMap<>();
        JSONObject loginInfo = new JSONObject();
        loginInfo.put("程式代碼", "FTAPP014");
        loginInfo.put("免驗證通行碼", save.getToken());
        JSONObject arguments = new JSONObject();
        arguments.put("APP代碼", "FTAPP014");
        arguments.put("自定功能代碼", inner.getString("自定功能代碼"));
        map.put("LoginInfo", loginInfo.toString());
        map.put("Arguments", arguments.toString());
        new ApiTask(activity, "FTWS011B", map, response -> {
            try {
                JSONArray rowS = response.getJSONObject("DataTable").getJSONArray("Row");
                ArrayList<View> condition = new ArrayList<>(FuckingTool.init(activity, rowS));
                HashMap<String, String> value = new HashMap<>(FuckingTool.getValue(activity, condition));
                new ApiTask(activity, inner.getString("函式url"), value, response1 -> {
                    try {
                        JSONObject table = response1.getJSONObject("跑馬燈清單");
                        JSONArray rowS1 = table.optJSONArray("Row");
                        // A single Row object gives its 內容 alone. An array joins every 內容, each
                        // followed by two full-width spaces as a gap in the scrolling text.
                        if (rowS1 == null) {
                            table = table.getJSONObject("Row");
                            marquee.setText(table.getString("內容"));
                        } else {
                            StringBuilder content = new StringBuilder();
                            for (int i = 0; i < rowS1.length(); i++) {
                                content.append(rowS1.getJSONObject(i).getString("內容")).append("　　");
                            }
                            marquee.setText(content);
                        }
                        // Set only after the text is shown; if the first load fails, onResume()
                        // keeps skipping marquee().
                        firstMarquee = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }).start();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Does nothing until sort() has built the grid with a 客製-繳款 cell. BillTask posts the saved
     * account login to FT_APP03X_004; the returned 訊息筆數 is stored in number, and only that cell is
     * rebound.
     */
    private void badge() throws JSONException {
        if (adapter == null || position == -1) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        JSONObject loginInfo = new JSONObject();
        loginInfo.put("來源", "免卡分期APP");
        loginInfo.put("ID", save.getAccount());
        loginInfo.put("密碼", save.get("##密碼"));
        loginInfo.put("登入序號", "@@@@");
        JSONObject arguments = new JSONObject();
        arguments.put("手機系統", "A");
        arguments.put("手機序號", save.getPush());
        arguments.put("IMEI", "");
        map.put("LoginInfo", loginInfo.toString());
        map.put("Arguments", arguments.toString());
        new BillTask(activity, "FT_APP03X_004", map, response -> {
            number = response.getInt("訊息筆數");
            adapter.notifyItemChanged(position);
        }).start();
    }

    /**
     * Two-step request for the function saved under 選單件數; when checkValue() reports true, nothing
     * is sent. The reply's 案件狀態件數統計 Row is read as one object, and every key and value in it is
     * copied into badgeS.
     */
    private void badgeS() throws JSONException {
        JSONObject function = new JSONObject(save.get("選單件數"));
        HashMap<String, String> map = new HashMap<>();
        JSONObject loginInfo = new JSONObject();
        loginInfo.put("程式代碼", "FTAPP014");
        loginInfo.put("免驗證通行碼", save.getToken());
        JSONObject arguments = new JSONObject();
        arguments.put("APP代碼", "FTAPP014");
        arguments.put("自定功能代碼", function.getString("自定功能代碼"));
        map.put("LoginInfo", loginInfo.toString());
        map.put("Arguments", arguments.toString());
        new ApiTask(activity, "FTWS011B", map, response -> {
            try {
                JSONArray rowS = response.getJSONObject("DataTable").getJSONArray("Row");
                ArrayList<View> condition = new ArrayList<>(FuckingTool.init(activity, rowS));
                if (FuckingTool.checkValue(activity, condition)) {
                    return;
                }
                HashMap<String, String> value = FuckingTool.getValue(activity, condition);
                new ApiTask(activity, function.getString("函式url"), value, response1 -> {
                    try {
                        JSONObject project = response1.getJSONObject("案件狀態件數統計").getJSONObject("Row");
                        Iterator<String> keyS = project.keys();
                        while (keyS.hasNext()) {
                            String key = keyS.next();
                            badgeS.put(key, project.getString(key));
                        }
                        // Before the grid exists, the counts wait in badgeS until the first bind.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }).start();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * First request of the screen. FTWS011 with only the app code returns the function rows, and
     * each is saved whole as JSON under its 自定功能代碼 so other methods can look it up by code. Only
     * after all rows are saved does get() load the menu; a parse error skips it and the grid stays
     * empty.
     */
    private void init() throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        JSONObject loginInfo = new JSONObject();
        loginInfo.put("程式代碼", "FTAPP014");
        loginInfo.put("免驗證通行碼", "FTAPP014@");
        JSONObject arguments = new JSONObject();
        arguments.put("APP代碼", "FTAPP014");
        map.put("LoginInfo", loginInfo.toString());
        map.put("Arguments", arguments.toString());
        new ApiTask(activity, "FTWS011", map, response -> {
            try {
                JSONObject table = response.getJSONObject("DataTable");
                JSONArray rowS = table.getJSONArray("Row");
                for (int i = 0; i < rowS.length(); i++) {
                    table = rowS.getJSONObject(i);
                    save.set(table.getString("自定功能代碼"), table.toString());
                }
                get();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Empties the seven parallel lists so that a menu reload does not append to the previous one;
     * position and the adapters are left as they are.
     */
    private void clear() {
        indexS.clear();
        nameS.clear();
        imageS.clear();
        codeS.clear();
        urlS.clear();
        boardS.clear();
        buttonS.clear();
    }

    /**
     * Asks FTWS011 for this account's menu rows, with function class 2. The lists are cleared only
     * when the reply arrives, then refilled in server order with one entry per row in every list,
     * and sort() puts them in display order.
     */
    private void get() throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        JSONObject loginInfo = new JSONObject();
        loginInfo.put("程式代碼", "FTAPP014");
        loginInfo.put("免驗證通行碼", save.getToken());
        JSONObject arguments = new JSONObject();
        arguments.put("APP代碼", "FTAPP014");
        arguments.put("自定功能類別", "2");
        arguments.put("帳號", save.getAccount());
        map.put("LoginInfo", loginInfo.toString());
        map.put("Arguments", arguments.toString());
        new ApiTask(activity, "FTWS011", map, response -> {
            clear();
            try {
                JSONObject table = response.getJSONObject("DataTable");
                JSONArray rowS = table.getJSONArray("Row");
                for (int i = 0; i < rowS.length(); i++) {
                    table = rowS.getJSONObject(i);
                    indexS.add(table.getInt("排序"));
                    nameS.add(table.getString("選單名稱"));
                    imageS.add(table.getString("圖示url"));
                    codeS.add(table.getString("自定功能代碼"));
                    urlS.add(table.getString("函式url"));
                    boardS.add(table.getString("畫面版型"));
                    buttonS.add(table.getString("執行按鈕名稱"));
                }
                sort();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    // Puts every item at its sort index, drops the gaps, then pads the list to full grid rows
    private void sort() {
        ArrayList<String> name = new ArrayList<>();
        ArrayList<String> image = new ArrayList<>();
        ArrayList<String> url = new ArrayList<>();
        ArrayList<String> code = new ArrayList<>();
        ArrayList<String> board = new ArrayList<>();
        ArrayList<String> button = new ArrayList<>();
        // A sorted copy is used so that indexS keeps its pairing with the other lists. Only the
        // largest 排序 value is needed; an empty menu gives no slots.
        ArrayList<Integer> indexN = new ArrayList<>(indexS);
        Collections.sort(indexN);
        int max = indexN.isEmpty() ? 0 : indexN.get(indexN.size() - 1) + 1;
        for (int i = 0; i < max; i++) {
            name.add(null);
            image.add(null);
            url.add(null);
            code.add(null);
            board.add(null);
            button.add(null);
        }
        // Example: 排序 values 3, 1 and 5 give max 6 and slots 0 to 5. The rows land in slots 1, 3
        // and 5 and, once the nulls are removed, appear in that order. A repeated 排序 value keeps
        // only the later row, and a negative one makes set() throw.
        for (int i = 0; i < indexS.size(); i++) {
            name.set(indexS.get(i), nameS.get(i));
            image.set(indexS.get(i), imageS.get(i));
            url.set(indexS.get(i), urlS.get(i));
            code.set(indexS.get(i), codeS.get(i));
            board.set(indexS.get(i), boardS.get(i));
            button.set(indexS.get(i), buttonS.get(i));
        }
        // Each filled slot holds a value in all six lists, and an empty slot is null in all six,
        // so stripping the nulls keeps the lists aligned.
        name.removeAll(Collections.singleton(null));
        image.removeAll(Collections.singleton(null));
        url.removeAll(Collections.singleton(null));
        code.removeAll(Collections.singleton(null));
        board.removeAll(Collections.singleton(null));
        button.removeAll(Collections.singleton(null));
        nameS = new ArrayList<>(name);
        imageS = new ArrayList<>(image);
        urlS = new ArrayList<>(url);
        codeS = new ArrayList<>(code);
        boardS = new ArrayList<>(board);
        buttonS = new ArrayList<>(button);
        // Pads to whole grid rows with null entries: 7 items leave 1 over, so 2 are added to make
        // 9. 6 items give add 3, which equals spanCount, so nothing is added.
        int check = nameS.size() % spanCount;
        int add = spanCount - check;
        if (add != spanCount) {
            for (int i = 0; i < add; i++) {
                nameS.add(null);
                imageS.add(null);
                urlS.add(null);
                codeS.add(null);
                boardS.add(null);
                buttonS.add(null);
            }
        }
        // Found after padding, so this is the grid index of the 客製-繳款 cell, or -1 when there is
        // none.
        position = boardS.indexOf("客製-繳款");
        setRecyclerView();
        setDrawer();
    }

    /**
     * A new grid adapter is made on each menu load. badge() needs that adapter and position, and
     * deepLink() needs codeS filled, so both run only here, after sort().
     */
    private void setRecyclerView() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, spanCount);
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);
        try {
            badge();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        deepLink();
    }

    /**
     * Acts on a link stored in Hawk as segment and args, then deletes both so it acts only once;
     * when either is empty, the pair is dropped. The first four segments open their function from
     * the grid when its code is in codeS, and otherwise fetch the row with getDeepLink().
     * TransConfirm builds its screen from the saved 分期交易明細 row.
     */
    private void deepLink() {
        String segment = Hawk.get("segment");
        String string = Hawk.get("args");
        if (TextUtils.isEmpty(segment) || TextUtils.isEmpty(string)) {
            Hawk.delete("segment");
            Hawk.delete("args");
            return;
        }
        switch (segment) {
            case "CreditApply":
                Log.w("debug", "deepLink = " + save.get("額度申請"));
                int creditApply = codeS.indexOf("額度申請");
                if (creditApply == -1) {
                    getDeepLink("額度申請", false);
                } else {
                    intent(creditApply);
                }
                break;
            case "CreditQuery":
                Log.w("debug", "deepLink = " + save.get("額度查詢"));
                int creditQuery = codeS.indexOf("額度查詢");
                if (creditQuery == -1) {
                    getDeepLink("額度查詢", false);
                } else {
                    intent(creditQuery);
                }
                break;
            case "CaseQuery":
                Log.w("debug", "deepLink = " + save.get("案件查詢_2"));
                int caseQuery = codeS.indexOf("案件查詢_2");
                if (caseQuery == -1) {
                    getDeepLink("案件查詢_2", false);
                } else {
                    intent(caseQuery);
                }
                break;
            case "CreditUnLock":
                Log.w("debug", "deepLink = " + save.get("額度解鎖"));
                int creditUnLock = codeS.indexOf("額度解鎖");
                if (creditUnLock == -1) {
                    getDeepLink("額度解鎖", false);
                } else {
                    intent(creditUnLock);
                }
                break;
            case "TransConfirm":
                Log.w("debug", "deepLink = " + save.get("分期交易明細"));
                if (!TextUtils.isEmpty(save.get("分期交易明細"))) {
                    try {
                        JSONObject inner = new JSONObject(save.get("分期交易明細"));
                        Intent intent = new Intent(activity, DealActivity.class);
                        intent.putExtra("title", inner.getString("選單名稱"));
                        intent.putExtra("url", inner.getString("函式url"));
                        JSONObject content = new JSONObject();
                        JSONObject api = new JSONObject();
                        // args is read as name=value pairs joined by &: a=1&b=2 becomes H_a 1 and
                        // H_b 2 under 確認分期交易. Text after a second = in a pair is dropped. A pair
                        // with no value, such as a or a=, throws and is caught below, so nothing
                        // opens.
                        String[] group = string.split("&");
                        for (String s : group) {
                            String[] gather = s.split("=");
                            api.put("H_" + gather[0], gather[1]);
                        }
                        content.put("確認分期交易", api);
                        intent.putExtra("content", content.toString());
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Without a saved row, the function is fetched and opened in ScanDealActivity,
                    // without the args.
                    getDeepLink("分期交易明細", true);
                }
                break;
            default:
                break;
        }
        Hawk.delete("segment");
        Hawk.delete("args");
    }

    /**
     * Fetches one function row by code with FTWS011; the reply's Row is read as a single object.
     * With change true it opens ScanDealActivity directly; otherwise intent(JSONObject) picks the
     * screen from 畫面版型.
     */
    private void getDeepLink(String key, boolean change) {
        try {
            HashMap<String, String> map = new HashMap<>();
            JSONObject loginInfo = new JSONObject();
            loginInfo.put("程式代碼", "FTAPP014");
            loginInfo.put("免驗證通行碼", save.getToken());
            loginInfo.put("帳號", save.getAccount());
            JSONObject arguments = new JSONObject();
            arguments.put("APP代碼", "FTAPP014");
            arguments.put("自定功能代碼", key);
            map.put("LoginInfo", loginInfo.toString());
            map.put("Arguments", arguments.toString());
            new ApiTask(activity, "FTWS011", map, response -> {
                JSONObject table = response.getJSONObject("DataTable");
                JSONObject inner = table.getJSONObject("Row");
                if (change) {
                    Intent intent = new Intent(activity, ScanDealActivity.class);
                    intent.putExtra("name", inner.getString("選單名稱"));
                    intent.putExtra("url", inner.getString("函式url"));
                    intent.putExtra("code", inner.getString("自定功能代碼"));
                    startActivity(intent);
                } else {
                    intent(inner);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the screen for grid entry index, chosen by its 畫面版型 and filled from the same index of
     * the parallel lists; an unknown value opens nothing. Grid padding cells never get here,
     * because click() returns on an empty name.
     */
    private void intent(int index) {
        Intent intent = new Intent();
        Log.w("debug", "position = " + index);
        Log.w("debug", "board = " + boardS.get(index));
        switch (boardS.get(index)) {
            case "標準":
                intent.setClass(activity, ApplicationActivity.class);
                // Only FTWS024 and FTWS033 count as applications, each with its own terms key; for
                // every other url, string stays empty.
                boolean isApply = TextUtils.equals(urlS.get(index), "FTWS024") || TextUtils.equals(urlS.get(index), "FTWS033");
                intent.putExtra("isApply", isApply);
                String string = "";
                switch (urlS.get(index)) {
                    case "FTWS033":
                        string = "聲明條款_額度申請";
                        break;
                    case "FTWS024":
                        string = "聲明條款_進件";
                        break;
                }
                intent.putExtra("string", string);
                intent.putExtra("name", nameS.get(index));
                intent.putExtra("url", urlS.get(index));
                intent.putExtra("code", codeS.get(index));
                intent.putExtra("button", buttonS.get(index));
                startActivity(intent);
                break;
            case "開啟WebView":
            case "QRCode":
            case "開啟URL":
                intent.setClass(activity, ApplicationActivity.class);
                intent.putExtra("name", nameS.get(index));
                intent.putExtra("url", urlS.get(index));
                intent.putExtra("code", codeS.get(index));
                intent.putExtra("button", buttonS.get(index));
                intent.putExtra("auto", true);
                startActivity(intent);
                break;
            case "清單資料檢視":
                intent.setClass(activity, SearchActivity.class);
                intent.putExtra("name", nameS.get(index));
                intent.putExtra("url", urlS.get(index));
                intent.putExtra("code", codeS.get(index));
                intent.putExtra("button", buttonS.get(index));
                intent.putExtra("isVisible", false);
                intent.putExtra("isAuto", false);
                startActivity(intent);
                break;
            case "客製":
                intent.setClass(activity, ScanDealActivity.class);
                intent.putExtra("name", nameS.get(index));
                intent.putExtra("url", urlS.get(index));
                intent.putExtra("code", codeS.get(index));
                startActivity(intent);
                break;
            case "單筆資料檢視":
                intent.setClass(activity, SearchActivity.class);
                intent.putExtra("name", nameS.get(index));
                intent.putExtra("url", urlS.get(index));
                intent.putExtra("code", codeS.get(index));
                intent.putExtra("button", buttonS.get(index));
                intent.putExtra("isVisible", false);
                intent.putExtra("isAuto", true);
                startActivity(intent);
                break;
            case "案件查詢":
                intent.setClass(activity, SearchActivity.class);
                intent.putExtra("name", nameS.get(index));
                intent.putExtra("url", urlS.get(index));
                intent.putExtra("code", codeS.get(index));
                intent.putExtra("button", buttonS.get(index));
                intent.putExtra("isVisible", true);
                startActivity(intent);
                break;
            case "進件查詢":
                intent.setClass(activity, AppSearchActivity.class);
                intent.putExtra("name", nameS.get(index));
                intent.putExtra("url", urlS.get(index));
                intent.putExtra("code", codeS.get(index));
                intent.putExtra("button", buttonS.get(index));
                startActivity(intent);
                break;
            case "客製-客服專區":
                intent.setClass(activity, ServiceActivity.class);
                intent.putExtra("name", nameS.get(index));
                intent.putExtra("code", codeS.get(index));
                startActivity(intent);
                break;
            case "客製-帳單查詢":
                intent.setClass(activity, BillActivity.class);
                intent.putExtra("name", nameS.get(index));
                // Passes only the text after the last =: p=1&q=2 gives 2, and a url without =
                // passes whole, since lastIndexOf returns -1.
                intent.putExtra("url", urlS.get(index).substring(urlS.get(index).lastIndexOf("=") + 1));
                startActivity(intent);
                break;
            case "客製-繳款":
                intent.setClass(activity, PayActivity.class);
                intent.putExtra("name", nameS.get(index));
                intent.putExtra("url", urlS.get(index).substring(urlS.get(index).lastIndexOf("=") + 1));
                startActivity(intent);
                break;
            case "最新消息":
                intent.setClass(activity, NewsActivity.class);
                intent.putExtra("name", nameS.get(index));
                intent.putExtra("url", urlS.get(index));
                startActivity(intent);
                break;
            case "綜合查詢":
                intent.setClass(activity, SearchActivity.class);
                intent.putExtra("name", nameS.get(index));
                intent.putExtra("url", urlS.get(index));
                intent.putExtra("code", codeS.get(index));
                intent.putExtra("button", buttonS.get(index));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Same screen choice as intent(int), but from one function row, as used for the get extra and
     * by getDeepLink(). All five fields are read first, so a row missing any of them throws
     * JSONException and opens nothing.
     */
    public void intent(JSONObject inner) throws JSONException {
        Intent intent = new Intent();
        String name = inner.getString("選單名稱");
        String code = inner.getString("自定功能代碼");
        String url = inner.getString("函式url");
        String board = inner.getString("畫面版型");
        String button = inner.getString("執行按鈕名稱");
        switch (board) {
            case "標準":
                intent.setClass(activity, ApplicationActivity.class);
                boolean isApply = TextUtils.equals(url, "FTWS024") || TextUtils.equals(url, "FTWS033");
                intent.putExtra("isApply", isApply);
                String string = "";
                switch (url) {
                    case "FTWS033":
                        string = "聲明條款_額度申請";
                        break;
                    case "FTWS024":
                        string = "聲明條款_進件";
                        break;
                    default:
                        break;
                }
                intent.putExtra("string", string);
                intent.putExtra("name", name);
                intent.putExtra("url", url);
                intent.putExtra("code", code);
                intent.putExtra("button", button);
                startActivity(intent);
                break;
            case "開啟WebView":
            case "QRCode":
            case "開啟URL":
                intent.setClass(activity, ApplicationActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("url", url);
                intent.putExtra("code", code);
                intent.putExtra("button", button);
                intent.putExtra("auto", true);
                startActivity(intent);
                break;
            case "清單資料檢視":
                intent.setClass(activity, SearchActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("url", url);
                intent.putExtra("code", code);
                intent.putExtra("button", button);
                intent.putExtra("isVisible", false);
                intent.putExtra("isAuto", false);
                startActivity(intent);
                break;
            case "客製":
                intent.setClass(activity, ScanDealActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("url", url);
                intent.putExtra("code", code);
                startActivity(intent);
                break;
            case "單筆資料檢視":
                intent.setClass(activity, SearchActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("url", url);
                intent.putExtra("code", code);
                intent.putExtra("button", button);
                intent.putExtra("isVisible", false);
                intent.putExtra("isAuto", true);
                startActivity(intent);
                break;
            case "綜合查詢":
                intent.setClass(activity, SearchActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("url", url);
                intent.putExtra("code", code);
                intent.putExtra("button", button);
                startActivity(intent);
                break;
            case "案件查詢":
                intent.setClass(activity, SearchActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("url", url);
                intent.putExtra("code", code);
                intent.putExtra("button", button);
                intent.putExtra("isVisible", true);
                startActivity(intent);
                break;
            case "進件查詢":
                intent.setClass(activity, AppSearchActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("url", url);
                intent.putExtra("code", code);
                intent.putExtra("button", button);
                startActivity(intent);
                break;
            case "客製-客服專區":
                intent.setClass(activity, ServiceActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("code", code);
                startActivity(intent);
                break;
            case "客製-帳單查詢":
                intent.setClass(activity, BillActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("url", url.substring(url.lastIndexOf("=") + 1));
                startActivity(intent);
                break;
            case "客製-繳款":
                intent.setClass(activity, PayActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("url", url.substring(url.lastIndexOf("=") + 1));
                startActivity(intent);
                break;
            case "最新消息":
                intent.setClass(activity, NewsActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("url", url);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Loads code tables with FTWS007 and saves each run of consecutive rows sharing a Type under
     * that Type, as a JSON array of key and value objects. A run ends when the next row's Type
     * differs or the rows end: Types A, A, B save A with two entries and B with one. If a Type
     * reappears later, its later run overwrites the earlier one.
     */
    private void set() throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        JSONObject loginInfo = new JSONObject();
        loginInfo.put("程式代碼", "FTAPP014");
        loginInfo.put("免驗證通行碼", save.getToken());
        JSONObject arguments = new JSONObject();
        arguments.put("組別", "遠信分期通");
        map.put("LoginInfo", loginInfo.toString());
        map.put("Arguments", arguments.toString());
        new ApiTask(activity, "FTWS007", map, response -> {
            try {
                JSONObject table = response.getJSONObject("代碼表");
                JSONArray rowS = table.getJSONArray("Row");
                JSONArray inner = new JSONArray();
                for (int i = 0; i < rowS.length(); i++) {
                    JSONObject object = rowS.getJSONObject(i);
                    String type = object.getString("Type");
                    JSONObject value = new JSONObject();
                    value.put("key", object.getString("Key"));
                    value.put("value", object.getString("Value"));
                    inner.put(value);
                    if (i != rowS.length() - 1) {
                        if (!rowS.getJSONObject(i + 1).getString("Type").equals(type)) {
                            save.set(type, inner.toString());
                            inner = new JSONArray();
                        }
                    } else {
                        save.set(type, inner.toString());
                        inner = new JSONArray();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void setDrawer() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        drawerView.setLayoutManager(linearLayoutManager);
        // The drawer adapter reads the same lists as the grid and is held only by the view; this
        // local shadows the adapter field.
        DrawerAdapter adapter = new DrawerAdapter();
        drawerView.setAdapter(adapter);
    }

    @OnClick(R.id.menu)
    void menu() {
        // Toggles the drawer with animation.
        if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START, true);
        } else {
            drawerLayout.openDrawer(GravityCompat.START, true);
        }
    }

    @OnClick(R.id.setting)
    void setting() {
        Intent intent = new Intent(activity, SettingActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only closes an open drawer. Returning false without calling super keeps the
        // superclass from handling the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START, true);
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Grid cells for nameS, including the null padding cells. Binding happens in the payloads
     * overload, which RecyclerView calls for every bind; the plain overload is left empty.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_recycler, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
            holder.textView.setText(nameS.get(position));
            if (!TextUtils.isEmpty(nameS.get(position))) {
                // Icons skip Glide's disk and memory caches, so a changed image behind the same
                // url is fetched again. Padding cells have a null name, and any earlier image is
                // cleared from the recycled view.
                Glide.with(activity).load(imageS.get(position)).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(holder.imageView);
            } else {
                Glide.with(activity).clear(holder.imageView);
            }
            if (TextUtils.equals(boardS.get(position), "客製-繳款")) {
                if (number == 0) {
                    holder.badge.setVisibility(View.GONE);
                } else {
                    holder.badge.setVisibility(View.VISIBLE);
                    holder.badge.setText(Integer.toString(number));
                }
            } else {
                holder.badge.setVisibility(View.GONE);
            }
            // The 客製-繳款 cell keeps the bill count. On any other cell a name absent from badgeS,
            // or counted "0", hides the badge.
            if (TextUtils.equals(boardS.get(position), "客製-繳款")) {
                return;
            }
            // A padding cell looks up a null key, for which HashMap returns null, so its badge
            // hides.
            String string = badgeS.get(nameS.get(position));
            if (string == null) {
                holder.badge.setVisibility(View.GONE);
            } else {
                if (string.equals("0")) {
                    holder.badge.setVisibility(View.GONE);
                } else {
                    holder.badge.setVisibility(View.VISIBLE);
                    holder.badge.setText(badgeS.get(nameS.get(position)));
                }
            }
        }

        @Override
        public int getItemCount() {
            return nameS.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.textView)
            AppCompatTextView textView;
            @BindView(R.id.badge)
            AppCompatTextView badge;
            @BindView(R.id.imageView)
            AppCompatImageView imageView;

            @OnClick
            void click() {
                if (TextUtils.isEmpty(nameS.get(getBindingAdapterPosition()))) {
                    return;
                }
                intent(getBindingAdapterPosition());
            }

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }
        }
    }

    /**
     * Drawer rows for the same nameS as the grid; padding entries are bound but hidden.
     */
    class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ViewHolder> {
        @Override
        public int getItemCount() {
            return nameS.size();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_drawer, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            if (TextUtils.isEmpty(nameS.get(position))) {
                holder.itemView.setVisibility(View.GONE);
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
            }
            holder.textView.setText(nameS.get(position));
            // Hides the divider on the last row only; a recycled holder shows it again.
            if (position == nameS.size() - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.textView)
            AppCompatTextView textView;
            @BindView(R.id.divider)
            View divider;

            /**
             * Closes the drawer first, then opens the same screen that a grid tap on this index
             * would open.
             */
            @OnClick
            void click() {
                if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START, true);
                }
                intent(getBindingAdapterPosition());
            }

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }
        }
    }

    /**
     * One dot per real banner, with size read when the adapter is laid out. The first dot starts
     * lit, matching page 1, which setBanner() shows first; later changes come from
     * onPageSelected().
     */
    class DotAdapter extends RecyclerView.Adapter<DotAdapter.ViewHolder> {
        @Override
        public int getItemCount() {
            return size;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_dot, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            if (position == 0) {
                holder.dot.setImageResource(R.drawable.choose_dot);
            } else {
                holder.dot.setImageResource(R.drawable.no_choose_dot);
            }
        }

        /**
         * ButterKnife.bind() finds the generated binding for this holder, which fills dot.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.dot)
            AppCompatImageView dot;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }
        }
    }

    /**
     * Serves the prebuilt views in imageViewS as pages. Each view is its own page key, matched by
     * identity in isViewFromObject().
     */
    private class MyPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imageViewS.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            container.addView(imageViewS.get(position));
            return imageViewS.get(position);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(imageViewS.get(position));
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
