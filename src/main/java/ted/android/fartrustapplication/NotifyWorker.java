/*
 * A WorkManager job that posts one high-importance notification, titled with the app name and
 * showing the input string "content", then reports success without asking for a retry. On Android
 * 8 and later it creates the alarm channel before posting. Creating a channel that already exists
 * leaves it in place.
 */
package ted.android.fartrustapplication;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Posts a reminder whose text is the input "content".
 */
public class NotifyWorker extends Worker {

    public NotifyWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String channel = context.getString(R.string.alarm_channel_id);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channel, context.getString(R.string.notice), NotificationManager.IMPORTANCE_HIGH));
        }
        // If no "content" input was given, getString returns null and the notification shows a
        // title only. A tap on the notification dismisses it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(getInputData().getString("content"))
                .setAutoCancel(true);
        // A fresh id on each run keeps earlier reminders on screen instead of replacing them.
        manager.notify(MyTool.getNoticeId(), builder.build());
        return Result.success();
    }
}
