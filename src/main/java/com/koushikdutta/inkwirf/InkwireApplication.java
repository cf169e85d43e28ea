/*
 * Sets up WebRTC and the Ion HTTP client when the process starts. It also starts a background
 * thread that polls for the Firebase instance token once a second until one exists, then completes
 * a shared future with it. getFirebaseToken returns that future, so callers can chain on it before
 * the token arrives and continue once it does.
 */
package com.koushikdutta.inkwirf;

import android.app.Application;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.MultiFuture;
import com.koushikdutta.ion.Ion;

import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;

public class InkwireApplication extends Application {
    /**
     * Completed exactly once, by the polling thread. Callers can attach callbacks to it before or
     * after that happens.
     */
    private static final MultiFuture<String> token = new MultiFuture<>();
    @Override
    public void onCreate() {
        super.onCreate();

        PeerConnectionFactory.initializeAndroidGlobals(this, true, true, true);
        Logging.enableLogToDebugOutput(Logging.Severity.LS_NONE);
        Ion.getDefault(this).getConscryptMiddleware().enable(false);
        Ion.getDefault(this).getHttpClient().getSSLSocketMiddleware().setSpdyEnabled(false);

        new Thread() {
            @Override
            public void run() {
                // The loop runs until a non-null token appears. An interrupt only cuts that sleep
                // short, and polling continues.
                while (true) {
                    String t = FirebaseInstanceId.getInstance().getToken();
                    if (t != null) {
                        token.setComplete(t);
                        break;
                    }
                    try {
                        Log.i("Inkwire", "Waiting for Firebase Messaging Token...");
                        sleep(1000);
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
        }.start();
    }

    /**
     * Always returns the same future, which stays pending until the first token is found.
     */
    public static Future<String> getFirebaseToken() {
        return token;
    }
}
