package ted.android.fartrustapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ws.WsServer;

/**
 * The version gate at the start (FTWS021): a service naming a newer version than the installed
 * one forces the update: the dialog's button opens the store page and closes the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionGateTest {

    @Test
    public void newerVersionForcesUpdate() throws Exception {
        // The path is relative to the working directory, and the replace matches only this exact
        // spacing; if it matches nothing, no gate shows and the await fails.
        String data = new String(Files.readAllBytes(Paths.get("stubs/standin/ws/data.json")), StandardCharsets.UTF_8)
                .replace("\"目前版號\": \"1.0\"", "\"目前版號\": \"1.1\"");
        WsServer server = new WsServer(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
        System.setProperty("fartrust.ws.url", server.url());
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // The expected text comes from the same resource, formatted with the app name.
            String update = login.getString(R.string.update, login.getString(R.string.app_name));
            Screen.await(() -> update.equals(Screen.dialogMessage()), "the update dialog");
            ((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Lets the button's click run before the started intent is read.
            Screen.settle(100);
            Intent store = shadowOf(login).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // The store link ends with id= and the app's own package name.
            assertTrue(store.getDataString().endsWith("id=" + login.getPackageName()));
            assertTrue(login.isFinishing());
        } finally {
            server.stop();
        }
    }
}
