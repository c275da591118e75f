package ted.android.fartrustapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ws.WsServer;

/**
 * Case search, application search and case detail from the start (log in, open the screen from the
 * home menu), against the web service stand-in, through the screens as the program joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    private WsServer server;

    @Before
    public void startServer() throws Exception {
        server = new WsServer();
        // Set before login builds the first activity, so every call the screens make in this test
        // goes to this server's url.
        System.setProperty("fartrust.ws.url", server.url());
        // Granted before any activity starts, so no screen in these tests meets a denied
        // notification permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopServer() throws InterruptedException {
        // the calls still under way finish and post their replies, and ButterKnife's click
        // debounce resets, before the server goes and the next test starts
        Screen.finishTasks();
        // Stopped only after finishTasks, so no reply still on its way finds the server gone.
        server.stop();
    }

    /** Job 1: criteria, table (header in step with the rows), tabs, an attachment cell, a refused search, a search for one case. */
    @Test
    public void caseSearch() throws Exception {
        SearchActivity search = openCaseSearch();
        RecyclerView rows = search.findViewById(R.id.resultRecyclerView);
        // Comparing the whole header list checks the column order that the rows must follow; here
        // the attachment column sits at index 1.
        assertEquals("[案件編號, 附件, 商品類別, 商品內容, 申請金額, 申請日期, 狀態]", texts(search.findViewById(R.id.resultTitle)).toString());
        // The first case has attachments, so its cell at index 1 reads 附件, in line with the
        // header.
        assertEquals("[C20240115001, 附件, 手機分期, 智慧型手機, 24000, 2024-01-15, 已核准]", texts(row(rows, 0)).toString());
        // The second case has no attachment; textsOf keeps empty texts, so its cell at index 1 is
        // the empty string rather than a shifted column.
        assertEquals("", texts(row(rows, 1)).get(1));
        // While the result table is shown, the criteria panel stays hidden.
        assertEquals(View.GONE, search.findViewById(R.id.scrollView).getVisibility());

        // A screen narrower than the table (the stand-in machine's fonts measure few of its glyphs).
        MyScrollView header = search.findViewById(R.id.resultTitleView);
        // Both header and list get the same 60 px width, so the table is wider than its window and
        // each MyScrollView has room to scroll.
        header.getLayoutParams().width = rows.getLayoutParams().width = 60;
        rows.requestLayout();
        // Lets the layout pass run, so the new widths apply before any scrolling.
        Screen.settle(100);
        // Each row sits in its own MyScrollView; scrolling the second row by 40 must carry the
        // header and the first row to one offset, and scrolling the header back to 0 must return
        // the second row, so scrolling is mirrored both ways.
        MyScrollView second = (MyScrollView) row(rows, 1).getParent();
        second.scrollTo(40, 0);
        assertTrue(header.getScrollX() > 0);
        assertEquals(header.getScrollX(), ((View) row(rows, 0).getParent()).getScrollX());
        header.scrollTo(0, 0);
        assertEquals(0, second.getScrollX());

        ((ViewGroup) row(rows, 0)).getChildAt(1).performClick();
        AnnexActivity annex = Screen.next(search, AnnexActivity.class);
        // AnnexActivity fills its list from a reply, so the test waits until a known attachment
        // name shows.
        Screen.await(() -> texts(annex.findViewById(R.id.layout)).contains("身分證反面"), "the attachments");

        // The term button brings back the criteria: the panel shows and the table header hides.
        search.findViewById(R.id.term).performClick();
        Screen.settle(50);
        assertEquals(View.VISIBLE, search.findViewById(R.id.scrollView).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.resultTitleView).getVisibility());
        // The case-number field is picked by its Name() among the form's FuckingEditText fields,
        // not by a view id.
        FuckingEditText number = Screen.find(search.layout, FuckingEditText.class).stream()
                .filter(f -> f.Name().equals("案件編號")).findFirst().get();
        number.setText("C99");
        button(search.layout, "查詢").performClick();
        Screen.await(() -> "查無案件資料".equals(Screen.dialogMessage()), "the refusal");
        Screen.dialog().dismiss();

        // A case without attachments has no attachment column; the last search's button column is not kept.
        number.setText("C20240301002");
        button(search.layout, "查詢").performClick();
        // Waits until the table holds exactly one row whose first cell is the searched number, so
        // the rows of the earlier search are gone.
        Screen.await(() -> rows.getChildCount() == 1 && texts(row(rows, 0)).get(0).equals("C20240301002"), "one case");
        // Six cells with no attachment cell, one fewer than the header of the first search.
        assertEquals("[C20240301002, 機車分期, 機車, 60000, 2024-03-01, 補件中]", texts(row(rows, 0)).toString());
        assertEquals(View.VISIBLE, search.findViewById(R.id.resultTitleView).getVisibility());
    }

    /**
     * Job 3 and the row-tap routes: a row's H_RowClick opens the case (FTWS010B) with its rows, the
     * function buttons and the attachment button; the buttons route to News, to the single-row view
     * (isAuto: InfoActivity with the latest case), to a search whose table RowClick opens a keyed
     * detail, to a search whose H_調用 column opens the form, and to a search answered with 案件內容.
     */
    @Test
    public void caseDetailAndRoutes() throws Exception {
        SearchActivity search = openCaseSearch();
        RecyclerView rows = search.findViewById(R.id.resultRecyclerView);
        // A tap on the row body, not on the attachment cell, opens the case detail.
        row(rows, 0).performClick();
        DetailActivity detail = Screen.next(search, DetailActivity.class);
        ViewGroup layout = detail.layout;
        // The 附件 button appears only after the case reply arrives, so its text marks the detail as
        // filled.
        Screen.await(() -> texts(layout).contains("附件"), "the case");
        List<String> shown = texts(layout);
        // Labels and values come in text order, so the value of a label is the next text:
        // indexOf(label) + 1.
        assertEquals("C20240115001", shown.get(shown.indexOf("案件編號") + 1));
        assertEquals("已核准", shown.get(shown.indexOf("狀態") + 1));
        // H_ fields travel with the case but are never shown as labels.
        assertFalse(shown.contains("H_案件編號"));
        // The form's function buttons come first, then the attachment button.
        assertEquals("[最新案件, 最新消息, 案件總覽, 案件調用, 案件內容查詢, 附件]", textsOf(Screen.find(layout, android.widget.Button.class)).toString());

        button(layout, "附件").performClick();
        // Screen.started returns the next intent the app started; the text names it in a failure.
        Intent annex = Screen.started("the attachments");
        assertEquals(AnnexActivity.class.getName(), annex.getComponent().getClassName());
        // The extras carry parallel "title" and "data" lists, so the hidden H_案件編號 key still
        // reaches AnnexActivity at its index in title.
        assertEquals("C20240115001", annex.getStringArrayListExtra("data").get(annex.getStringArrayListExtra("title").indexOf("H_案件編號")));
        button(layout, "最新消息").performClick();
        assertEquals(NewsActivity.class.getName(), Screen.started("the news").getComponent().getClassName());

        button(layout, "最新案件").performClick();
        // 最新案件 opens a search whose single row is handed on at once.
        SearchActivity latest = Screen.next(detail, SearchActivity.class);
        Intent info = Screen.started("the single-row view");
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        // The single-row view gets the latest case, C20240301002, not the case on screen.
        assertEquals("C20240301002", info.getStringArrayListExtra("data").get(0));
        assertEquals("最新案件", info.getStringExtra("mid"));
        // Once it has handed its one row to InfoActivity, the intermediate search is finishing.
        assertTrue(latest.isFinishing());

        button(layout, "案件總覽").performClick();
        SearchActivity all = Screen.next(detail, SearchActivity.class);
        RecyclerView allRows = all.findViewById(R.id.resultRecyclerView);
        // An adapter set on an empty result would pass the first check, so the row count is
        // awaited as well.
        Screen.await(() -> allRows.getAdapter() != null && allRows.getChildCount() == 2, "the overview");
        row(allRows, 1).performClick();
        DetailActivity keyed = Screen.next(all, DetailActivity.class);
        Screen.await(() -> texts(keyed.layout).contains("C20240301002"), "the keyed case");
        // A row of this search opens the detail by its key, under the title 案件明細.
        assertEquals("案件明細", ((TextView) keyed.findViewById(R.id.mid)).getText().toString());

        button(layout, "案件調用").performClick();
        SearchActivity called = Screen.next(detail, SearchActivity.class);
        RecyclerView calledRows = called.findViewById(R.id.resultRecyclerView);
        Screen.await(() -> calledRows.getAdapter() != null && calledRows.getChildCount() == 2, "the calls");
        // In this search the row tap goes through the H_調用 column and opens the form rather than a
        // detail.
        row(calledRows, 0).performClick();
        Intent form = Screen.started("the form");
        assertEquals(ApplicationActivity.class.getName(), form.getComponent().getClassName());
        // The form receives its service in "url" and the row's cells in "data", case number first.
        assertEquals("FTWS126", form.getStringExtra("url"));
        assertEquals("C20240115001", form.getStringArrayListExtra("data").get(0));

        // A search answered with 案件內容 (one row, an object) and no click key: the row opens the case as it is.
        button(layout, "案件內容查詢").performClick();
        SearchActivity content = Screen.next(detail, SearchActivity.class);
        RecyclerView contentRows = content.findViewById(R.id.resultRecyclerView);
        Screen.await(() -> contentRows.getAdapter() != null && contentRows.getChildCount() == 1, "the case's content");
        // The answer's 案件內容 object becomes one row of seven cells, the last being Y.
        assertEquals("[C20240115001, 手機分期, 智慧型手機, 24000, 2024-01-15, 已核准, Y]", texts(row(contentRows, 0)).toString());
        row(contentRows, 0).performClick();
        DetailActivity plain = Screen.next(content, DetailActivity.class);
        Screen.await(() -> texts(plain.layout).contains("C20240115001"), "the case as it is");
        // With no click key the detail opens the row as it is and shows no title.
        assertEquals("", ((TextView) plain.findViewById(R.id.mid)).getText().toString());
    }

    /** Job 2: the 送件清單 table (one case, Row as an object); a row re-opens the form (進件重傳), which checks its required fields. */
    @Test
    public void applicationSearch() throws Exception {
        IndexActivity index = Screen.login("A123456789", "Test1234");
        Screen.menu(index, "進件查詢");
        AppSearchActivity search = Screen.next(index, AppSearchActivity.class);
        RecyclerView rows = search.findViewById(R.id.recyclerView);
        // Waits for the one case on the 送件清單, read from a Row given as an object.
        Screen.await(() -> rows.getAdapter() != null && rows.getChildCount() == 1, "the list");
        // Six columns with no attachment column, unlike the case search.
        assertEquals("[案件編號, 商品類別, 商品內容, 申請金額, 申請日期, 狀態]", texts(search.findViewById(R.id.titleView)).toString());
        assertEquals("[C20240301002, 機車分期, 機車, 60000, 2024-03-01, 補件中]", texts(row(rows, 0)).toString());

        row(rows, 0).performClick();
        ApplicationActivity form = Screen.next(search, ApplicationActivity.class);
        // The form gets the row's cells in "data", case number first.
        assertEquals("C20240301002", form.getIntent().getStringArrayListExtra("data").get(0));
        ViewGroup layout = form.layout;
        // The form builds its fields from a reply, so the test waits for its 重新送件 button.
        Screen.await(() -> texts(layout).contains("重新送件"), "the form");
        button(layout, "重新送件").performClick();
        Screen.await(() -> Screen.dialogMessage() != null, "the check");
        // 申請金額 is left empty, so the required-field check refuses before anything is sent.
        assertEquals("申請金額 不可空白", Screen.dialogMessage());
    }

    /** 案件明細 → 補件 with a picked image: the case's 附件 list then shows the uploaded picture. */
    @Test
    public void supplementShowsAmongTheAttachments() throws Exception {
        SearchActivity search = openCaseSearch();
        RecyclerView rows = search.findViewById(R.id.resultRecyclerView);
        // The second row is C20240301002, the case offering 補件.
        row(rows, 1).performClick();
        DetailActivity detail = Screen.next(search, DetailActivity.class);
        Screen.await(() -> texts(detail.layout).contains("補件"), "the case");
        button(detail.layout, "補件").performClick();
        ApplicationActivity form = Screen.next(detail, ApplicationActivity.class);
        // The form is ready once the view with id 118773 exists; it is the view clicked later to
        // send the supplement.
        Screen.await(() -> form.findViewById(118773) != null, "the form");
        FuckingImageView document = ImageFieldsTest.image(form, "補件文件");
        document.findViewById(R.id.single).performClick();
        ImageFieldsTest.choose(1);
        // Picks a generated image through ImageFieldsTest's helpers, as a user would through the
        // picker.
        ImageFieldsTest.pick(form, ImageFieldsTest.picture("doc.jpeg", 0xFFCC3366));
        // File() stays null until the picked image has been taken in by the field.
        Screen.await(() -> document.File() != null, "the picked image");
        form.findViewById(118773).performClick();
        Screen.await(() -> Screen.dialogMessage() != null && Screen.dialogMessage().startsWith("補件完成"), "the supplement");

        // Opening the same row again fetches the case afresh, now with the new attachment.
        row(rows, 1).performClick();
        DetailActivity again = Screen.next(search, DetailActivity.class);
        Screen.await(() -> texts(again.layout).contains("附件"), "the case with its attachment");
        button(again.layout, "附件").performClick();
        // The attachment screen is built by hand from the intent the detail started.
        AnnexActivity annex = Robolectric.buildActivity(AnnexActivity.class, Screen.started("the attachments")).setup().get();
        Screen.await(() -> texts(annex.findViewById(R.id.layout)).contains("補件文件"), "the attachments");
        ImageView shown = Screen.find(annex.findViewById(R.id.layout), ImageView.class).get(0);
        Screen.await(() -> shown.getDrawable() instanceof BitmapDrawable, "the picture");
        // the uploaded 40 x 25 picture (as scaled to the view), not the stand-in's square placeholder
        Bitmap picture = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // Cross-multiplying checks the 40:25 ratio without integer division: scaled to 80 x 50, 40
        // × 50 = 2000 = 25 × 80; a square placeholder fails.
        assertEquals(40 * picture.getHeight(), 25 * picture.getWidth());
    }

    /** A case whose columns are all hidden, its form giving a button: the detail shows the button alone. */
    @Test
    public void caseWithEveryColumnHidden() throws Exception {
        server.stop();
        server = new WsServer(Screen.data(d -> {
            // A first case holding only 帳號 has no other field to show.
            com.google.gson.JsonObject hidden = new com.google.gson.JsonObject();
            hidden.addProperty("帳號", "A123456789");
            com.google.gson.JsonArray cases = new com.google.gson.JsonArray();
            cases.add(hidden);
            cases.addAll(d.getAsJsonArray("cases"));
            d.add("cases", cases);
            com.google.gson.JsonObject news = new com.google.gson.JsonObject();
            news.addProperty("ExecuteFunc", "最新消息");
            news.addProperty("DisplayName", "最新消息");
            com.google.gson.JsonArray buttons = new com.google.gson.JsonArray();
            buttons.add(news);
            // The 單一案件 form then gives one 最新消息 button.
            d.getAsJsonObject("forms").getAsJsonObject("單一案件").add("Buttons", buttons);
        }));
        // The property must point at the new server, or login would reach the stopped one.
        System.setProperty("fartrust.ws.url", server.url());
        IndexActivity index = Screen.login("A123456789", "Test1234");
        Screen.menu(index, "案件查詢");
        SearchActivity search = Screen.next(index, SearchActivity.class);
        RecyclerView rows = search.findViewById(R.id.resultRecyclerView);
        // Three rows now: the added case first, then the account's two cases.
        Screen.await(() -> rows.getAdapter() != null && rows.getChildCount() == 3, "the result table");
        row(rows, 0).performClick();
        DetailActivity detail = Screen.next(search, DetailActivity.class);
        String unknown = detail.getString(R.string.unknown_error);
        // The wait also ends on the unknown_error dialog, so a failed reply stops the test at once
        // instead of at the timeout.
        Screen.await(() -> texts(detail.layout).contains("最新消息") || unknown.equals(Screen.dialogMessage()), "the case");
        // Only the button's text is visible; the case shows no rows.
        assertEquals("[最新消息]", texts(detail.layout).toString());
        button(detail.layout, "最新消息").performClick();
        assertEquals(NewsActivity.class.getName(), Screen.started("the news").getComponent().getClassName());
    }

    /** Logs in and opens 案件查詢 from the home menu, waiting for its table of the account's two cases. */
    private static SearchActivity openCaseSearch() throws InterruptedException {
        IndexActivity index = Screen.login("A123456789", "Test1234");
        Screen.menu(index, "案件查詢");
        SearchActivity search = Screen.next(index, SearchActivity.class);
        RecyclerView rows = search.findViewById(R.id.resultRecyclerView);
        // Both conditions are needed: the adapter is set once the reply arrives, and row() fails
        // for positions that are not laid out.
        Screen.await(() -> rows.getAdapter() != null && rows.getChildCount() == 2, "the result table");
        return search;
    }

    /** The row (the clickable layout inside the row's MyScrollView) at adapter position p. */
    private static View row(RecyclerView rows, int p) {
        // findViewHolderForAdapterPosition returns null for a position not laid out, so callers
        // wait for the child count first.
        return rows.findViewHolderForAdapterPosition(p).itemView.findViewById(R.id.layout);
    }

    /**
     * Returns the first Button under root whose text matches exactly, and fails the test with the
     * label if there is none.
     */
    private static View button(View root, String text) {
        for (android.widget.Button b : Screen.find(root, android.widget.Button.class))
            if (b.getText().toString().equals(text))
                return b;
        throw new AssertionError("no button " + text);
    }

    /**
     * Every visible non-edit TextView under root, in Screen.find's order.
     */
    private static List<String> texts(View root) {
        return textsOf(Screen.find(root, TextView.class));
    }

    /**
     * Skips views that are not visible and all EditTexts, so typed input never appears; empty
     * texts are kept, so cells stay aligned with the header.
     */
    private static List<String> textsOf(List<? extends TextView> views) {
        List<String> out = new ArrayList<>();
        for (TextView t : views)
            if (t.getVisibility() == View.VISIBLE && !(t instanceof android.widget.EditText))
                out.add(t.getText().toString());
        return out;
    }
}
