// Stand-in for Firebase messaging's FirebaseMessagingService (the library is not on Maven Central):
// a plain Service that hands a started intent to onMessageReceived (action MESSAGING_EVENT, the
// notification in the extras "gcm.notification.title" / "gcm.notification.body") or to onNewToken
// (action NEW_TOKEN, extra "token"). No push network is reached.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The handler runs at once on the thread that delivered the intent, while Firebase runs it
        // on a background thread.
        if (intent != null && NEW_TOKEN.equals(intent.getAction()))
            onNewToken(intent.getStringExtra("token"));
        else if (intent != null && MESSAGING_EVENT.equals(intent.getAction()))
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
