/*
 * Listens for the STOP_SCREENSHARE action and then cancels every notification this app has posted.
 * It ignores any other action.
 */
package com.koushikdutta.inkwirf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class InkwireReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals("com.koushikdutta.inkwirf.action.STOP_SCREENSHARE", intent.getAction())) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        }
    }
}
