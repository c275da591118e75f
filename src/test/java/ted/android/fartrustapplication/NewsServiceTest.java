/*
 * Drives the news and customer service screens end to end under Robolectric. Each test logs in
 * through Screen.login against a local WsServer and taps a home menu item by its position. It then
 * builds the started activity from the recorded intent and runs the main looper until the server's
 * reply fills the screen. Every test gets a fresh server, and all of its pending tasks are drained
 * before that server stops.
 */
package ted.android.fartrustapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ws.WsServer;

/**
 * The news (最新消息) and the customer service (客服專區) screens, opened from the home menu, against
 * the web service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsServiceTest {

    /**
     * A new server for each test. It is stopped only after Screen.finishTasks, because a request
     * still open against a stopped server ends in an error that could surface during the next
     * test.
     */
    private WsServer server;

    @Before
    public void startServer() throws Exception {
        server = new WsServer();
        // Set before any activity is built, so the app's requests go to this test's server; each
        // test overwrites it with its own server's URL.
        System.setProperty("fartrust.ws.url", server.url());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopServer() throws InterruptedException {
        // the calls still under way finish and post their replies, and ButterKnife's click
        // debounce resets, before the server goes and the next test starts
        Screen.finishTasks();
        server.stop();
    }

    /** Text items show three lines until tapped; an HTML item loads its page in a WebView row. */
    @Test
    public void news() throws Exception {
        IndexActivity index = Screen.login("A123456789", "Test1234");
        // Position 6 of the home menu opens the news screen here, and the title check below
        // confirms it; Screen.menu can find an item by its name instead.
        Screen.item(index.findViewById(R.id.recyclerView), 6).performClick();
        // getNextStartedActivity only records the intent, so the activity must be built and set up
        // from it for onCreate and its request to run.
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, shadowOf(index).getNextStartedActivity()).setup().get();
        assertEquals("最新消息", ((TextView) news.findViewById(R.id.mid)).getText().toString());
        RecyclerView list = news.findViewById(R.id.recyclerView);
        // The test treats the list's adapter being set as the sign that the news reply has
        // arrived.
        Screen.await(() -> list.getAdapter() != null, "the news");
        assertEquals(3, list.getAdapter().getItemCount());

        View text = Screen.item(list, 0);
        TextView content = text.findViewById(R.id.content);
        assertEquals("服務時間調整", ((TextView) text.findViewById(R.id.title)).getText().toString());
        assertEquals("客服時間調整為 9:00-18:00", content.getText().toString());
        // A collapsed text item shows at most 3 lines; after a tap its limit is Integer.MAX_VALUE,
        // which means no limit. The row is fetched again through Screen.item because the click may
        // rebind it.
        assertEquals(3, content.getMaxLines());
        text.performClick();
        assertEquals(Integer.MAX_VALUE, ((TextView) Screen.item(list, 0).findViewById(R.id.content)).getMaxLines());

        // Runs pending main-looper work from the tap before the list is scrolled to position 2.
        Screen.settle(50);
        View html = Screen.item(list, 2);
        WebView page = html.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, html.findViewById(R.id.content).getVisibility());
        // The page URL keeps the service's host and port and swaps only the path:
        // ".../service/WebService.asmx" becomes ".../page/news1".
        assertEquals(server.url().replace("/service/WebService.asmx", "/page/news1"), shadowOf(page).getLastLoadedUrl());
        // A collapsed web row is 64 dp converted to pixels by MyTool.density; tapping it switches
        // the height to WRAP_CONTENT so the whole page shows.
        assertEquals(MyTool.density(news, 64), page.getLayoutParams().height);
        html.performClick();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, Screen.item(list, 2).findViewById(R.id.webView).getLayoutParams().height);
    }

    /** Dial and LINE from the hidden buttons' values; a message is refused empty, then sent. */
    @Test
    public void customerService() throws Exception {
        IndexActivity index = Screen.login("A123456789", "Test1234");
        Screen.item(index.findViewById(R.id.recyclerView), 7).performClick();
        ServiceActivity service = Robolectric.buildActivity(ServiceActivity.class, shadowOf(index).getNextStartedActivity()).setup().get();
        TextView phone = service.findViewById(R.id.text1);
        TextView line = service.findViewById(R.id.text2);
        // Both labels stay empty until the reply fills the form, so non-empty phone text marks its
        // arrival.
        Screen.await(() -> phone.getText().length() > 0, "the service form");
        assertEquals("客服專線 0800-000-000", phone.getText().toString());
        assertEquals("LINE 客服", line.getText().toString());

        phone.performClick();
        Intent dial = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI carries only the digits, without the label and dashes shown on screen.
        assertEquals("tel:0800000000", dial.getDataString());
        // Lets ButterKnife's click debounce reset before the LINE label is tapped. The debounce
        // re-enables clicks from a task posted to the main looper, and without this the second tap
        // would be dropped.
        Screen.settle(50);
        line.performClick();
        Intent chat = shadowOf(service).getNextStartedActivity();
        // The LINE link opens inside the app's BlankActivity, with the address passed in the "url"
        // extra.
        assertEquals(BlankActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("https://line.me/ti/p/standin", chat.getStringExtra("url"));

        // The loop keeps overwriting its choice, so the last visible Button in the form becomes
        // the send button.
        Button send = null;
        for (Button b : Screen.find(service.findViewById(R.id.layout), Button.class))
            if (b.getVisibility() == View.VISIBLE)
                send = b;
        FuckingEditText message = null;
        for (FuckingEditText e : Screen.find(service.findViewById(R.id.layout), FuckingEditText.class))
            if (e.Name().equals("留言內容"))
                message = e;
        send.performClick();
        assertEquals(service.getString(R.string.not_empty, "留言內容"), Screen.dialogMessage());
        Screen.dialog().dismiss();

        message.setText("請問本期帳單何時寄出？");
        send.performClick();
        // The login popup may still arrive on top of the reply: look for the reply among the dialogs shown.
        Screen.await(() -> Screen.describe(service).contains("留言已送出，客服將盡快與您聯絡"), "the stand-in's reply");
        // Sending the message starts no new screen: the reply appears on this screen.
        assertNull(shadowOf(service).getNextStartedActivity());
    }
}
