/*
 * Feeds intents straight into MyFirebaseMessagingService the way the platform would deliver them,
 * building a fresh service instance for each intent. The test then checks three things: the token
 * kept in MySave, the notifications held by Robolectric's shadow NotificationManager, and, after a
 * login against the local WsServer, the token the server recorded for the account.
 */
package ted.android.fartrustapplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;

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
 * Push: a new token is kept and sent as 裝置TOKEN once logged in; a message's notification part is
 * posted and a tap on it opens the app's start; a data-only message posts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private WsServer server;
    /**
     * Robolectric's application for the running test, used for MySave, the notification manager
     * and permission grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = new WsServer();
        System.setProperty("fartrust.ws.url", server.url());
        // Granted before any message is delivered, since posting a notification needs this
        // permission on recent SDK levels.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopServer() throws InterruptedException {
        // the calls still under way finish and post their replies, and ButterKnife's click
        // debounce resets, before the server goes and the next test starts
        Screen.finishTasks();
        server.stop();
    }

    @Test
    public void tokenAndMessage() throws Exception {
        deliver(new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", "push-token-1"));
        // The token is kept even though no one is logged in yet.
        assertEquals("push-token-1", new MySave(app).getPush());

        deliver(new Intent(FirebaseMessagingService.MESSAGING_EVENT)
                .putExtra("gcm.notification.title", "繳款提醒").putExtra("gcm.notification.body", "本期帳單已出帳"));
        // A data-only message carries no gcm.notification keys, so the single notification checked
        // below covers both messages.
        deliver(new Intent(FirebaseMessagingService.MESSAGING_EVENT).putExtra("type", "data only"));
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals(app.getString(R.string.channel_id), n.getChannelId());
        assertEquals("繳款提醒", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("本期帳單已出帳", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // contentIntent is a PendingIntent; its shadow returns the wrapped intent, and that intent
        // targets LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        Screen.login("A123456789", "Test1234");
        // Logging in sends the kept token, and the server stores it under the account's 裝置TOKEN
        // field.
        assertEquals("push-token-1", server.service.field("A123456789", "裝置TOKEN"));
    }

    /**
     * Runs onCreate and then onStartCommand (flags 0, start id 1) on a new service, handing it the
     * intent as the platform would.
     */
    private static void deliver(Intent intent) {
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }
}
