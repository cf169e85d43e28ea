package com.koushikdutta.inkwirf;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class InkwireMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        sendBroadcast(new Intent("com.koushikdutta.inkwirf.FIREBASE_MESSAGE")
                .putExtra("remoteMessage", remoteMessage));
    }
}
