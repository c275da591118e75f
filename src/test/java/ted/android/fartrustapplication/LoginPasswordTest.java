/*
 * Runs LoginActivity under Robolectric against a fresh WsServer per test, found through the
 * fartrust.ws.url property. The form builds asynchronously, so the test polls the layout for
 * exactly three FuckingEditText fields, gathered recursively by collect, and for MySave's 職業 code
 * table before typing. A wrong password must start nothing and leave the token empty; the right
 * one must start IndexActivity and save a token and the account in upper case, after which the
 * home menu is built from that Intent.
 */
package ted.android.fartrustapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ws.WsServer;

/**
 * Password login from the start, through LoginActivity as the program joins it, against the web
 * service stand-in: the form comes from the stand-in's rows, a wrong password is refused with the
 * stand-in's message, the right one reaches the home screen and its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginPasswordTest {

    private WsServer server;

    @Before
    public void startServer() throws Exception {
        server = new WsServer();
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

    @Test
    public void passwordLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        List<FuckingEditText> fields = new ArrayList<>();
        Screen.await(() -> {
            fields.clear();
            collect(login.findViewById(R.id.layout), fields);
            // Cleared and refilled on every poll, so the count is of the current layout and not
            // summed across polls.
            return fields.size() == 3;
        }, "the login form");
        // The code tables the forms' pickers read are kept per type.
        Screen.await(() -> new MySave(login).get("職業").length() > 0, "the code tables");
        // The saved 職業 value is JSON array text with four entries.
        assertEquals(4, new JSONArray(new MySave(login).get("職業")).length());
        FuckingEditText account = field(fields, "帳號");
        FuckingEditText password = field(fields, "密碼");
        // device_register is one of the three fields but is hidden.
        assertEquals(View.GONE, field(fields, "device_register").getVisibility());
        Screen.settle(300);

        account.setText("a123456789");
        password.setText("wrong");
        login.findViewById(R.id.login).performClick();
        Screen.await(() -> Screen.dialogMessage() != null && Screen.dialogMessage().contains("錯誤"), "the refusal");
        assertEquals("帳號或密碼錯誤", Screen.dialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login leaves the saved token empty.
        assertEquals("", new MySave(login).getToken());

        password.setText("Test1234");
        login.findViewById(R.id.login).performClick();
        Intent[] next = new Intent[1];
        // A one-slot array so the awaited lambda can keep the Intent it found.
        Screen.await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null, "the home screen");
        assertEquals(IndexActivity.class.getName(), next[0].getComponent().getClassName());
        // The account was typed as a123456789 but is saved as A123456789.
        assertFalse(new MySave(login).getToken().isEmpty());
        assertEquals("A123456789", new MySave(login).getAccount());

        // Built from the Intent LoginActivity started, so IndexActivity gets the extras login
        // passed.
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next[0]).setup().get();
        RecyclerView menu = index.findViewById(R.id.recyclerView);
        Screen.await(() -> menu.getAdapter() != null && menu.getAdapter().getItemCount() > 0, "the home menu");
        assertEquals(9, menu.getAdapter().getItemCount());
    }

    @Test
    public void serviceDownShowsNetworkError() throws Exception {
        // Stopped before the activity exists, so its first call fails and the net_error dialog
        // appears.
        server.stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String netError = login.getString(R.string.net_error);
        Screen.await(() -> netError.equals(Screen.dialogMessage()), "the network error");
        // Gives stopServer a running server to stop after this test.
        server = new WsServer();
    }

    private static void collect(View v, List<FuckingEditText> out) {
        // Depth-first: a FuckingEditText is taken whole without searching inside it, and other
        // ViewGroups are walked in child order.
        if (v instanceof FuckingEditText)
            out.add((FuckingEditText) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static FuckingEditText field(List<FuckingEditText> fields, String name) {
        for (FuckingEditText f : fields)
            if (f.Name().equals(name))
                return f;
        // assertNotNull on null always fails with this message, so reaching here ends the test;
        // the return is never reached but Java needs one.
        assertNotNull("no field " + name, null);
        return null;
    }
}
