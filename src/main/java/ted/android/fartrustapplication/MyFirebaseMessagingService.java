/*
 * Receives push messages and shows a message that carries a notification part as a high-priority
 * system notification; tapping it opens LoginActivity. Each notification gets its id from
 * MyTool.getNoticeId. Each new push token is passed to MySave.setPush.
 */
package ted.android.fartrustapplication;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification == null) {
            // Messages with only a data payload produce no notification here.
            return;
        }

        // The builder and the channel created below use the same channel id, so on Android 8 and
        // later the notification is posted to that channel.
        String channelId = getString(R.string.channel_id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(notification.getTitle());
        builder.setContentText(notification.getBody());
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on; FLAG_UPDATE_CURRENT
        // refreshes the extras of a matching existing intent. A tap opens the app at its start.
        PendingIntent intent = PendingIntent.getActivity(this, 0
                , new Intent(this, LoginActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(intent);
        builder.setAutoCancel(true);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Channels exist only from Android 8 (O) on; the channel is created on every message,
        // before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId
                    , getString(R.string.notice), NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }
        manager.notify(MyTool.getNoticeId(), builder.build());
    }

    @Override
    public void onNewToken(String token) {
        // The refreshed token is handed to MySave.setPush; nothing in this service reads it back.
        new MySave(this).setPush(token);
    }
}
