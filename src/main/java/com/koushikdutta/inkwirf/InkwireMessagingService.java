package com.koushikdutta.inkwirf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class InkwireMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Sent within this app alone, so no other app can pass off a message as pushed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.koushikdutta.inkwirf.FIREBASE_MESSAGE")
                .putExtra("remoteMessage", remoteMessage));
    }
}
