/*
 * Sends a viewer's access request to the sharer as a Firebase message, then listens for the
 * sharer's offers and turns each one into a GcmRtcConnection. The constructor registers the local
 * receiver and destroy() unregisters it and closes both connections, so each session should be
 * destroyed once. access() must run before offers come, because the receiver matches each offer's
 * channel against the one stored there.
 */
package com.koushikdutta.inkwirf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.callback.ValueCallback;
import com.koushikdutta.inkwirf.gcmsocket.GcmRtcConnection;

import java.util.Map;

/**
 * A session with the sharer's device: the access request goes out as a Firebase message, and
 * each offer that comes back on this session's channel becomes a connection.
 */
public class InkwireSession {
    /**
     * Called on the broadcast thread for each accepted offer; it must be set before any offer
     * arrives.
     */
    public ValueCallback<GcmRtcConnection> onNewConnection;
    public GcmRtcConnection dataConnection;
    GcmRtcConnection audioConnection;
    public final AsyncServer server = new AsyncServer();
    final Context context;
    String registrationId;
    String channel;

    /**
     * Registered for as long as the session lives; it receives every message that
     * InkwireMessagingService rebroadcasts.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RemoteMessage remoteMessage = intent.getParcelableExtra("remoteMessage");
            Map<String, String> data = remoteMessage.getData();
            // Messages that are not offers, or that belong to another viewer's channel, are
            // dropped here.
            if (!"offer".equals(data.get("type")) || !TextUtils.equals(channel, data.get("channel")))
                return;
            // Uses the sharer's id saved by access(), so the answer built from this offer goes
            // back to that sharer.
            GcmRtcConnection connection = new GcmRtcConnection(server, registrationId, data);
            // The offer's "audio" flag picks the slot, so a new offer of the same kind replaces
            // the reference held in that slot.
            if (connection.isAudio())
                audioConnection = connection;
            else
                dataConnection = connection;
            onNewConnection.onResult(connection);
        }
    };

    public InkwireSession(Context context) {
        this.context = context;
        // Registering in the constructor means offers are heard even if they arrive just after
        // access() sends its request.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("com.koushikdutta.inkwirf.FIREBASE_MESSAGE"));
    }

    public void access(String registrationId, String channel) {
        this.registrationId = registrationId;
        this.channel = channel;
        // The request carries this device's token, so the sharer knows where to send its offers.
        FirebaseMessaging.getInstance().send(new RemoteMessage.Builder(registrationId)
                .addData("type", "access")
                .addData("channel", channel)
                .addData("registrationId", FirebaseInstanceId.getInstance().getToken())
                .build());
    }

    public void toggleMic() {
        if (audioConnection != null)
            audioConnection.microphone.setEnabled(isMicrophoneMute());
    }

    public boolean isMicrophoneMute() {
        // With no audio connection the microphone counts as muted.
        return audioConnection == null || !audioConnection.microphone.enabled();
    }

    public void destroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        if (dataConnection != null)
            dataConnection.close();
        if (audioConnection != null)
            audioConnection.close();
    }
}
