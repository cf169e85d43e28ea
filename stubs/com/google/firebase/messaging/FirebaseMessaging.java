// Stand-in for Firebase, which needs the Play services app and Google's servers.
package com.google.firebase.messaging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** Relays each message to whoever registered its 'to' token in this process, as Firebase's servers do. */
public class FirebaseMessaging {
    public static final Map<String, Consumer<RemoteMessage>> receivers = new ConcurrentHashMap<>();
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void send(RemoteMessage message) {
        Consumer<RemoteMessage> receiver = receivers.get(message.getTo());
        if (receiver != null)
            receiver.accept(message);
    }
}
