// Stand-in for Firebase, which needs the Play services app and Google's servers.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

/** Once created, it takes the messages sent to this device's token, on the main thread. */
public class FirebaseMessagingService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        Handler main = new Handler(Looper.getMainLooper());
        FirebaseMessaging.receivers.put(FirebaseInstanceId.getInstance().getToken(),
                message -> main.post(() -> onMessageReceived(message)));
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
