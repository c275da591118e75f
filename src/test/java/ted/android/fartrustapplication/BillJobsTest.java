/*
 * Walks the bill screens under Robolectric against a WsServer. The path is login, then a home menu
 * entry, then either BillActivity to BillDetailActivity to PayActivity or PayActivity straight
 * from the menu. Views are read by id once Screen.await has seen the list adapters fill, and payGo
 * scrolls a row into place so its view holder exists. The barcodes are checked by decoding each
 * rendered bitmap with ZXing's CODE_39 reader and comparing the result with the text shown under
 * it. scroll advances the main looper by hand so smooth scrolling ends before any position is
 * read.
 */
package ted.android.fartrustapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.oned.Code39Reader;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ws.WsServer;

/**
 * Bills and payment from the start (log in, open the screen from the home menu), against the bill
 * service's stand-in methods, through the screens as the program joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class BillJobsTest {

    private WsServer server;

    @Before
    public void startServer() throws Exception {
        server = new WsServer();
        System.setProperty("fartrust.ws.url", server.url());
        // Granted up front, so the app sees POST_NOTIFICATIONS as held throughout these tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopServer() throws InterruptedException {
        // the calls still under way finish and post their replies, and ButterKnife's click
        // debounce resets, before the server goes and the next test starts
        Screen.finishTasks();
        server.stop();
    }

    /**
     * Job 4, then job 5 for one bill: the account's one case opens its bills at once; a paid bill's
     * button does nothing; an unpaid one opens its payment page (one bill, sent as an object) with
     * its three barcodes.
     */
    @Test
    public void billsThenPayOneBill() throws Exception {
        IndexActivity index = Screen.login("A123456789", "Test1234");
        Screen.menu(index, "帳單查詢");
        BillActivity bills = Screen.next(index, BillActivity.class);
        // With one case, the bill list opens its detail by itself, so the next screen follows from
        // bills and not from a click.
        BillDetailActivity detail = Screen.next(bills, BillDetailActivity.class);
        assertEquals("共 1 件", text(bills, R.id.total));
        // the penalty reads as an amount, the overdue count in periods
        assertEquals("100", text(bills, R.id.fuck));
        assertEquals("1 期", text(bills, R.id.out));
        assertEquals("案件編號：C20240115001", text(detail, R.id.case_number));
        assertEquals("4 期", text(detail, R.id.time_already));
        assertEquals("1 期", text(detail, R.id.time_out));
        RecyclerView list = detail.findViewById(R.id.recyclerView);
        // There are six bills, and positions 0, 4 and 5 cover the paid, overdue and payable
        // labels.
        Screen.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6, "the bills");
        assertEquals("已繳", payGo(list, 0).getText().toString());
        assertEquals("逾期", payGo(list, 4).getText().toString());
        assertEquals("前往繳款", payGo(list, 5).getText().toString());

        payGo(list, 0).performClick();
        Screen.settle(100);
        // Nothing was started, so the paid bill's button has no action; the 100 ms settle gives
        // any start time to happen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        payGo(list, 5).performClick();
        PayActivity pay = Screen.next(detail, PayActivity.class);
        RecyclerView pages = pay.findViewById(R.id.billRecyclerView);
        Screen.await(() -> pages.getAdapter() != null && pages.getChildCount() == 1, "the payment page");
        assertEquals("超商繳款", text(pay, R.id.mid));
        // A single page hides the next arrow, while the two pages in payFromMenu show it.
        assertEquals(View.INVISIBLE, pay.findViewById(R.id.next).getVisibility());
        View page = pages.getChildAt(0);
        assertEquals("1 / 1", ((TextView) page.findViewById(R.id.page_number)).getText().toString());
        assertEquals("6/6", ((TextView) page.findViewById(R.id.time_number)).getText().toString());
        int[] bars = {R.id.barcode1, R.id.barcode2, R.id.barcode3};
        int[] texts = {R.id.barcode_text1, R.id.barcode_text2, R.id.barcode_text3};
        // Waits on barcode3's drawable before reading all three images.
        Screen.await(() -> ((ImageView) page.findViewById(R.id.barcode3)).getDrawable() != null, "the barcodes");
        // Each image must decode to the text beside it, so a drawn bar pattern and its label
        // cannot drift apart.
        for (int i = 0; i < 3; i++)
            assertEquals(((TextView) page.findViewById(texts[i])).getText().toString(), code39(page.findViewById(bars[i])));
        assertEquals("2407156K1", ((TextView) page.findViewById(R.id.barcode_text1)).getText().toString());
    }

    /** Job 5 from the menu: every unpaid bill (an array) on its own page, the shops, next and last. */
    @Test
    public void payFromMenu() throws Exception {
        IndexActivity index = Screen.login("A123456789", "Test1234");
        Screen.menu(index, "我要繳款");
        PayActivity pay = Screen.next(index, PayActivity.class);
        RecyclerView pages = pay.findViewById(R.id.billRecyclerView);
        RecyclerView shops = pay.findViewById(R.id.shopRecyclerView);
        Screen.await(() -> pages.getAdapter() != null && pages.getChildCount() > 0, "the payment pages");
        assertEquals("我要繳款", text(pay, R.id.mid));
        // Two unpaid bills become two pages, and four shops fill the second list.
        assertEquals(2, pages.getAdapter().getItemCount());
        assertEquals(4, shops.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, pay.findViewById(R.id.next).getVisibility());
        assertEquals("（逾期）", ((TextView) pages.getChildAt(0).findViewById(R.id.hint)).getText().toString());

        LinearLayoutManager pager = (LinearLayoutManager) pages.getLayoutManager();
        // Last on the first page and next on the last page both leave the position unchanged, so
        // paging stays between 0 and 1.
        pay.findViewById(R.id.last).performClick();
        scroll();
        assertEquals(0, pager.findFirstCompletelyVisibleItemPosition());
        pay.findViewById(R.id.next).performClick();
        scroll();
        assertEquals(1, pager.findFirstCompletelyVisibleItemPosition());
        assertEquals("2 / 2", ((TextView) pager.findViewByPosition(1).findViewById(R.id.page_number)).getText().toString());
        pay.findViewById(R.id.next).performClick();
        scroll();
        assertEquals(1, pager.findFirstCompletelyVisibleItemPosition());
        pay.findViewById(R.id.last).performClick();
        scroll();
        assertEquals(0, pager.findFirstCompletelyVisibleItemPosition());
    }

    /** Lets a smooth scroll run to its end. */
    private static void scroll() {
        // Fifty 20 ms steps advance the main looper's clock by one second in all, so a smooth
        // scroll's frames run before any position is read.
        for (int i = 0; i < 50; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static TextView payGo(RecyclerView list, int p) {
        // Scrolling and then idling lays out row p. Without it, findViewHolderForAdapterPosition
        // returns null for a row that is off screen.
        list.scrollToPosition(p);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(p).itemView.findViewById(R.id.pay_go);
    }

    /** The text of the CODE_39 barcode an image view shows. */
    private static String code39(ImageView view) throws Exception {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // ARGB pixels are copied row by row with a stride equal to the width, which is the layout
        // RGBLuminanceSource takes.
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // GlobalHistogramBinarizer turns luminance into black and white. decode throws if no
        // CODE_39 pattern is found, which fails the test.
        return new Code39Reader().decode(new BinaryBitmap(new GlobalHistogramBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
    }
}
