/*
 * Runs the home screen's jobs after login against a WsServer: the banner pager and its dots, the
 * marquee, the login popups and the action behind each button, the bill reminders run through
 * WorkManager, and the menu badges. Each test first calls start with a server, sometimes built
 * with data changed through Screen.data, because stopServer stops that server. setUp clears
 * reminders and notifications left by an earlier test and installs a fresh WorkManager for this
 * application. Taps and timers are driven through the main looper, and dialogs are read through
 * Screen.
 */
package ted.android.fartrustapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ws.WsServer;

/**
 * The home screen's jobs from the start, against the web service stand-in: the banner and the
 * marquee, the login popup's button actions, the reminders run by WorkManager, and the badges.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Set only by start, which each test must call before logging in.
     */
    private WsServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Lets the reminders post their notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Reminders an earlier test left with its WorkManager would post into this test's notifications.
        WorkManagerImpl earlier = WorkManagerImpl.getInstance();
        if (earlier != null) {
            earlier.cancelAllWork().getResult().get();
            // A reminder it was posting still ends, into the notifications this test counts (they are
            // kept for the whole JVM): its workers finish first, then the notifications are cleared.
            ExecutorService workers = (ExecutorService) earlier.getConfiguration().getExecutor();
            workers.shutdown();
            // Fails setup when a worker is still running after 30 s, rather than letting it post
            // into this test.
            assertTrue(workers.awaitTermination(30, TimeUnit.SECONDS));
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }
        // A WorkManager of this test's application, with the configuration MyApplication gives.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, ((MyApplication) app).getWorkManagerConfiguration(),
                new WorkManagerTaskExecutor(((MyApplication) app).getWorkManagerConfiguration().getTaskExecutor()), true));
    }

    @After
    public void stopServer() throws InterruptedException {
        // the calls still under way finish and post their replies, and ButterKnife's click
        // debounce resets, before the server goes and the next test starts
        Screen.finishTasks();
        // Stopped only after Screen.finishTasks, so late replies do not meet a closed server.
        server.stop();
    }

    private void start(WsServer s) {
        server = s;
        // Set before login, so the first call already goes to this server.
        System.setProperty("fartrust.ws.url", server.url());
    }

    @Test
    public void bannerAndMarquee() throws Exception {
        start(new WsServer());
        IndexActivity index = Screen.login("A123456789", "Test1234");
        ViewPager pager = index.findViewById(R.id.viewPager);
        // two banners: four pages with the wrap-around copies, two dots, the first banner shown
        Screen.await(() -> pager.getAdapter() != null, "the banners");
        assertEquals(4, pager.getAdapter().getCount());
        // Two banners and two copies make 4 pages; page 1 is the first real banner.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, ((RecyclerView) index.findViewById(R.id.dotView)).getAdapter().getItemCount());
        TextView marquee = index.findViewById(R.id.marquee);
        Screen.await(() -> marquee.getText().length() > 0, "the marquee");
        // Each marquee text is followed by two full-width spaces, and the texts are joined in
        // order.
        assertEquals("系統將於週日凌晨維護　　新機上市，分期零利率　　", marquee.getText().toString());

        touch(pager);
        Intent link = shadowOf(index).getNextStartedActivity();
        assertEquals(BlankActivity.class.getName(), link.getComponent().getClassName());
        // The link is the server's base url with the service path replaced by the banner image's
        // path.
        assertEquals(server.url().replace("/service/WebService.asmx", "/img/banner/1.png"), link.getStringExtra("url"));
        // autoplay moves on every 5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals(2, pager.getCurrentItem());
    }

    /** An empty banner list leaves the pager empty, with no error shown. */
    @Test
    public void noBanners() throws Exception {
        // The server's banner list is emptied before login.
        start(new WsServer(Screen.data(d -> d.add("輪播圖清單", new JsonArray()))));
        IndexActivity index = Screen.login("A123456789", "Test1234");
        TextView marquee = index.findViewById(R.id.marquee);
        Screen.await(() -> marquee.getText().length() > 0, "the marquee");
        // Waits 500 ms for any late dialog, then checks that none shows the unknown_error text.
        Screen.settle(500);
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            TextView m = d.findViewById(android.R.id.message);
            assertFalse(m.getText().toString(), m.getText().toString().equals(index.getString(R.string.unknown_error)));
        }
        // With no banners, no adapter is ever set.
        assertNull(((ViewPager) index.findViewById(R.id.viewPager)).getAdapter());
    }

    /** Banners shown, then a visit whose reload finds none: the earlier pages go and the pager lays out. */
    @Test
    public void bannersGoneOnResume() throws Exception {
        start(new WsServer());
        IndexActivity index = Screen.login("A123456789", "Test1234");
        ViewPager pager = index.findViewById(R.id.viewPager);
        Screen.await(() -> pager.getAdapter() != null, "the banners");
        // A new server with no banners is swapped in, and onResume is called directly to reload.
        server.stop();
        start(new WsServer(Screen.data(d -> d.add("輪播圖清單", new JsonArray()))));
        index.onResume();
        RecyclerView dots = index.findViewById(R.id.dotView);
        // Accepts either a missing or an empty dot list as the end of the reload.
        Screen.await(() -> dots.getAdapter() == null || dots.getAdapter().getItemCount() == 0, "the reload");
        // An exact 1080 × 400 measure makes the emptied pager lay out.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        assertNull(pager.getAdapter());
    }

    /**
     * A tap at (20, 20): down, then up 50 ms later.
     */
    static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
    }

    /** One unread message a popup, each with its buttons; every action taken as the program does. */
    @Test
    public void popupActions() throws Exception {
        // Four messages are added to the server's list, each naming the function one of its
        // buttons runs.
        start(new WsServer(Screen.data(d -> {
            JsonArray m = d.getAsJsonArray("messages");
            m.add(message("第一則", null, button("查看消息", "最新消息"), button("稍後", "close")));
            m.add(message("第二則", null, button("回首頁", "index")));
            m.add(message("第三則", null, button("重新整理", "index_first")));
            JsonObject logout = button("登出", "logout");
            logout.addProperty("Copy", "Y");
            m.add(message("第四則", "ABC123", logout));
        })));
        // the stand-in's own message: one button that closes
        IndexActivity index1 = Screen.login("A123456789", "Test1234");
        // The first popup is the server's own message, whose single 確定 button only closes it.
        click(DialogInterface.BUTTON_POSITIVE, "歡迎使用分期服務，第 5 期帳單已逾期，請盡速繳款", "確定");
        assertNull(Screen.dialog());
        assertNull(shadowOf(index1).getNextStartedActivity());

        // a saved function: the home screens open it
        IndexActivity index2 = Robolectric.buildActivity(IndexActivity.class, index1.getIntent()).setup().get();
        click(DialogInterface.BUTTON_POSITIVE, "第一則", "查看消息");
        Intent news = shadowOf(index2).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("最新消息", news.getStringExtra("name"));
        NewsActivity opened = Robolectric.buildActivity(NewsActivity.class, news).setup().get();

        // index: every screen but the home screens closes
        IndexActivity index3 = Robolectric.buildActivity(IndexActivity.class, index1.getIntent()).setup().get();
        click(DialogInterface.BUTTON_POSITIVE, "第二則", "回首頁");
        // 回首頁 closes the news screen and leaves the home screen open.
        assertTrue(opened.isFinishing());
        assertFalse(index3.isFinishing());

        // index_first: a new home screen
        IndexActivity index4 = Robolectric.buildActivity(IndexActivity.class, index1.getIntent()).setup().get();
        click(DialogInterface.BUTTON_POSITIVE, "第三則", "重新整理");
        // index_first starts a new home screen and closes the current one.
        Intent again = shadowOf(index4).getNextStartedActivity();
        assertEquals(IndexActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(index4.isFinishing());

        // logout, copying the popup's text first
        IndexActivity index5 = Robolectric.buildActivity(IndexActivity.class, again).setup().get();
        click(DialogInterface.BUTTON_POSITIVE, "第四則", "登出");
        assertEquals(LoginActivity.class.getName(), shadowOf(index5).getNextStartedActivity().getComponent().getClassName());
        assertTrue(index5.isFinishing());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy Y puts the message's 複製文字 on the clipboard before logging out.
        assertEquals("ABC123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * 複製文字 is added only when copy is not null.
     */
    private static JsonObject message(String text, String copy, JsonObject... buttons) {
        JsonObject m = new JsonObject();
        m.addProperty("帳號", "A123456789");
        m.addProperty("內容", text);
        if (copy != null)
            m.addProperty("複製文字", copy);
        JsonArray b = new JsonArray();
        for (JsonObject x : buttons)
            b.add(x);
        m.add("按鈕", b);
        return m;
    }

    private static JsonObject button(String name, String action) {
        JsonObject b = new JsonObject();
        b.addProperty("DisplayName", name);
        b.addProperty("ExecuteFunc", action);
        return b;
    }

    /**
     * Checks the chosen button's label before clicking it. Idling the main looper runs whatever
     * the click posted before the caller asserts.
     */
    private static void click(int which, String message, String label) throws InterruptedException {
        Screen.await(() -> message.equals(Screen.dialogMessage()), "the popup " + message);
        AlertDialog dialog = (AlertDialog) Screen.dialog();
        assertEquals(label, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two unpaid bills: two reminders tagged with the account, each posting its notification. */
    @Test
    public void reminders() throws Exception {
        start(new WsServer());
        Screen.login("A123456789", "Test1234");
        List<String> texts = notices(2);
        // Each of the two reminders carries the same text for this bill.
        assertTrue(texts.toString(), texts.stream().allMatch(t -> t.equals("智慧型手機 本期應繳 4000 元")));
    }

    /** One unpaid bill: its reminder arrives as a single Row and is still scheduled. */
    @Test
    public void singleReminder() throws Exception {
        start(new WsServer(Screen.data(d -> {
            // Marking period 5 as paid leaves one unpaid bill, so only one reminder runs.
            for (JsonElement b : d.getAsJsonArray("bills"))
                if (b.getAsJsonObject().get("期別").getAsString().equals("5"))
                    b.getAsJsonObject().addProperty("繳費狀態", "已繳");
        })));
        Screen.login("A123456789", "Test1234");
        assertEquals(1, notices(1).size());
    }

    /**
     * Waits until exactly count works tagged with the account have all succeeded. It then reads
     * every notification posted, checks each uses the alarm channel, and requires exactly count of
     * them, so a stray notification fails the test.
     */
    private List<String> notices(int count) throws Exception {
        WorkManager work = WorkManager.getInstance(app);
        Screen.await(() -> {
            try {
                List<WorkInfo> infos = work.getWorkInfosByTag("A123456789").get();
                return infos.size() == count && infos.stream().allMatch(i -> i.getState() == WorkInfo.State.SUCCEEDED);
            } catch (Exception e) {
                // The lambda cannot throw the future's checked exceptions, so they are rethrown as
                // an AssertionError.
                throw new AssertionError(e);
            }
        }, count + " reminders run");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            assertEquals(app.getString(R.string.alarm_channel_id), n.getChannelId());
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        assertEquals(count, texts.size());
        return texts;
    }

    /**
     * Case counts per menu name (選單件數) and the unread bills (BillTask) on the payment cell; a
     * wrong stored password gets the bill service's message.
     */
    @Test
    public void badges() throws Exception {
        start(new WsServer());
        IndexActivity index = Screen.login("A123456789", "Test1234");
        RecyclerView grid = index.findViewById(R.id.recyclerView);
        Screen.await(() -> badge(grid, 5) != null && badge(grid, 2) != null, "the badges");
        // Cells 5, 2 and 3 show counts, while cells 0 and 6 show no badge.
        assertEquals("2", badge(grid, 5));
        assertEquals("1", badge(grid, 2));
        assertEquals("1", badge(grid, 3));
        assertNull(badge(grid, 0));
        assertNull(badge(grid, 6));

        // a stored password that no longer matches: the bill service's refusal is shown
        new MySave(index).set("##密碼", "Old1234");
        Robolectric.buildActivity(IndexActivity.class, index.getIntent()).setup();
        Screen.await(() -> "帳號或密碼錯誤".equals(Screen.dialogMessage()), "the bill service's refusal");
    }

    private static String badge(RecyclerView grid, int position) {
        TextView badge = Screen.item(grid, position).findViewById(R.id.badge);
        // A badge that is not visible counts as none, so null is returned.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }
}
