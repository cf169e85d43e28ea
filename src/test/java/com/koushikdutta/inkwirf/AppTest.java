/*
 * Checks that the launcher activity hands over to AccessingActivity with its three key fields, and
 * that the STOP_SCREENSHARE broadcast cancels every shown notification.
 */
package com.koushikdutta.inkwirf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppTest extends AppTestBase {
    @Test
    public void launcherOpensAccessScreen() throws Exception {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        // The launcher activity starts another one, and that recorded intent is started here to
        // see what it opens.
        Activity accessing = start(started()).get();
        assertTrue(accessing instanceof AccessingActivity);
        for (int id : new int[] { R.id.key1, R.id.key2, R.id.key3 })
            assertNotNull(accessing.findViewById(id));
    }

    @Test
    public void stopScreenshareClearsNotifications() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.notify(1, new Notification.Builder(app).setSmallIcon(R.drawable.ic_stat_av_mic).build());
        app.sendBroadcast(new Intent("com.koushikdutta.inkwirf.action.STOP_SCREENSHARE"));
        // Runs the looper so the manifest receiver handles the broadcast before the count is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).size());
    }
}
