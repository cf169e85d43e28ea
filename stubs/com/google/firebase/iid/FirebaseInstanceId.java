// Stand-in for Firebase, which needs the Play services app and Google's servers.
package com.google.firebase.iid;

import java.util.UUID;

/** This device's token, made once for the process. */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
