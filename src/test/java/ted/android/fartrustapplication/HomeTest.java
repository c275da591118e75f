/*
 * Drives IndexActivity under Robolectric against a WsServer whose URL is published through the
 * fartrust.ws.url system property, so each test must call start before the app makes its first
 * call. Two tests log in through Screen.login, then click grid and drawer cells and check the
 * Intent each click records on the activity's shadow. The third builds IndexActivity directly and
 * feeds intent(JSONObject) hand-made rows. The server field is shared between start and
 * stopServer, which drains pending work before stopping it.
 */
package ted.android.fartrustapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ws.WsServer;

/**
 * The home screen from the start: the menu grid and drawer built from the stand-in's function
 * table, each cell opening the screen of its 畫面版型, the gear opening the settings; and the
 * routing of every 畫面版型 through intent(JSONObject), which the popup's and deep links' saved
 * functions use.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Set only by start, and stopServer calls stop on it, so every test has to call start or the
     * teardown throws a NullPointerException.
     */
    private WsServer server;

    @Before
    public void grant() {
        // Granted before each test, so code that checks POST_NOTIFICATIONS finds it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopServer() throws InterruptedException {
        // the calls still under way finish and post their replies, and ButterKnife's click
        // debounce resets, before the server goes and the next test starts
        Screen.finishTasks();
        server.stop();
    }

    private void start(WsServer s) {
        server = s;
        // Set after the server is chosen and before Screen.login or any activity is built, so the
        // app's calls go to this server's URL.
        System.setProperty("fartrust.ws.url", server.url());
    }

    @Test
    public void menuGridDrawerAndSetting() throws Exception {
        start(new WsServer());
        IndexActivity index = Screen.login("A123456789", "Test1234");
        RecyclerView grid = index.findViewById(R.id.recyclerView);
        // {menu name, screen, extra checked, its value}, in 排序 order
        Object[][] cells = {
                {"額度申請", ApplicationActivity.class, "string", "聲明條款_額度申請"},
                {"分期進件", ApplicationActivity.class, "string", "聲明條款_進件"},
                {"案件查詢", SearchActivity.class, "code", "案件查詢_2"},
                {"進件查詢", AppSearchActivity.class, "url", "FTWS118"},
                {"帳單查詢", BillActivity.class, "url", "FT_APP03X_005"},
                {"我要繳款", PayActivity.class, "url", "FT_APP03X_006"},
                {"最新消息", NewsActivity.class, "url", "FTWS119"},
                {"客服專區", ServiceActivity.class, "code", "客服專區"},
                {"掃碼分期", ScanDealActivity.class, "code", "掃碼分期"},
        };
        // The counts must match first, so a missing or extra function row fails here rather than
        // partway through the loop.
        assertEquals(cells.length, grid.getAdapter().getItemCount());
        for (int i = 0; i < cells.length; i++) {
            View cell = Screen.item(grid, i);
            assertEquals(cells[i][0], ((android.widget.TextView) cell.findViewById(R.id.textView)).getText().toString());
            cell.performClick();
            // getNextStartedActivity pops the recorded start, so each cell sees only the Intent
            // its own click produced; a click that started nothing gives null and the next line
            // throws.
            Intent next = shadowOf(index).getNextStartedActivity();
            assertEquals(cells[i][0].toString(), ((Class<?>) cells[i][1]).getName(), next.getComponent().getClassName());
            // String.valueOf lets one column compare texts, codes and URLs whatever type the extra
            // was stored as; a missing extra becomes "null" and fails.
            assertEquals(cells[i][3], String.valueOf(next.getExtras().get((String) cells[i][2])));
            assertEquals(cells[i][0], next.getStringExtra("name"));
        }

        // the drawer lists the same items and opens them the same way
        RecyclerView list = index.findViewById(R.id.drawerView);
        assertEquals(cells.length, list.getAdapter().getItemCount());
        // Position 6 is 最新消息 in the cell table, so the drawer's click must open NewsActivity just
        // as the grid's does.
        Screen.item(list, 6).performClick();
        assertEquals(NewsActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());

        Screen.settle(50);
        index.findViewById(R.id.setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A function table without the banner row still gives the menu, the reminders and the popup;
     * the banner, never loaded, does nothing when touched.
     */
    @Test
    public void menuWithoutBannerRow() throws Exception {
        // Screen.data hands over the data as a JsonObject to edit before the WsServer serves it;
        // only the first row whose 自定功能代碼 is 輪播圖 is removed, and break stops the loop right after
        // the removal so it never steps on through the changed array.
        start(new WsServer(Screen.data(d -> {
            for (JsonElement f : d.getAsJsonArray("functions"))
                if (f.getAsJsonObject().get("自定功能代碼").getAsString().equals("輪播圖")) {
                    d.getAsJsonArray("functions").remove(f);
                    break;
                }
        })));
        IndexActivity index = Screen.login("A123456789", "Test1234");
        // Nine cells, the same count as with the full table, so dropping the banner row leaves the
        // menu whole.
        assertEquals(9, ((RecyclerView) index.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        Screen.await(() -> Screen.dialogMessage() != null && !Screen.dialogMessage().isEmpty(), "the login popup");
        assertTrue(Screen.dialogMessage().startsWith("歡迎使用"));
        View pager = index.findViewById(R.id.viewPager);
        // With no banner data the ViewPager never gets an adapter.
        assertNull(((androidx.viewpager.widget.ViewPager) pager).getAdapter());
        // HomeJobsTest.touch presses the empty pager; no Intent may follow.
        HomeJobsTest.touch(pager);
        assertNull(shadowOf(index).getNextStartedActivity());
    }

    @Test
    public void routingTable() throws Exception {
        start(new WsServer());
        // No login here: intent(JSONObject) is called directly on an activity Robolectric builds.
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // {畫面版型, url, screen, extra checked, its value}
        Object[][] table = {
                {"標準", "FTWS033", ApplicationActivity.class, "isApply", true},
                {"標準", "FTWS099", ApplicationActivity.class, "isApply", false},
                {"開啟WebView", "FTWS099", ApplicationActivity.class, "auto", true},
                {"QRCode", "FTWS099", ApplicationActivity.class, "auto", true},
                {"開啟URL", "FTWS099", ApplicationActivity.class, "auto", true},
                {"清單資料檢視", "FTWS099", SearchActivity.class, "isAuto", false},
                {"單筆資料檢視", "FTWS099", SearchActivity.class, "isAuto", true},
                {"案件查詢", "FTWS099", SearchActivity.class, "isVisible", true},
                {"綜合查詢", "FTWS099", SearchActivity.class, "button", "送出"},
                {"進件查詢", "FTWS099", AppSearchActivity.class, "button", "送出"},
                {"客製", "FTWS099", ScanDealActivity.class, "url", "FTWS099"},
                {"客製-客服專區", "FTWS099", ServiceActivity.class, "code", "C1"},
                {"客製-帳單查詢", "bill?method=FT_APP03X_005", BillActivity.class, "url", "FT_APP03X_005"},
                {"客製-繳款", "FT_APP03X_006", PayActivity.class, "url", "FT_APP03X_006"},
                {"最新消息", "FTWS119", NewsActivity.class, "url", "FTWS119"},
        };
        // Clears whatever setup started, so the first getNextStartedActivity in the loop returns
        // the first row's Intent and not an earlier start.
        shadowOf(index).clearNextStartedActivities();
        for (Object[] row : table) {
            // Only 畫面版型 and 函式url vary between rows. E.g. 客製-帳單查詢 with bill?method=FT_APP03X_005
            // must arrive with the url extra FT_APP03X_005, the method value alone, while 客製-繳款
            // passes FT_APP03X_006 through as it is.
            index.intent(row(row[0].toString(), row[1].toString()));
            Intent next = shadowOf(index).getNextStartedActivity();
            assertEquals(row[0].toString(), ((Class<?>) row[2]).getName(), next.getComponent().getClassName());
            // Compared with equals on the raw extra, so the flags must arrive as Boolean true or
            // false, not as strings.
            assertEquals(row[0].toString(), row[4], next.getExtras().get((String) row[3]));
            assertEquals("名稱", next.getStringExtra("name"));
        }
        // An unknown 畫面版型 must start nothing at all.
        index.intent(row("未知版型", "FTWS099"));
        assertNull(shadowOf(index).getNextStartedActivity());
    }

    /**
     * Every row has 選單名稱 名稱 and 自定功能代碼 C1, which is why the name extra is always 名稱 and 客製-客服專區
     * gets code C1; 執行按鈕名稱 送出 is what 綜合查詢 and 進件查詢 pass on as their button extra.
     */
    private static JSONObject row(String board, String url) throws Exception {
        return new JSONObject().put("選單名稱", "名稱").put("自定功能代碼", "C1").put("函式url", url)
                .put("畫面版型", board).put("執行按鈕名稱", "送出");
    }
}
