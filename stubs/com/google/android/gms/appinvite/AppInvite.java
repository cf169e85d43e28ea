// Stand-in for Google Play services' app invites, which need the Play services app and Google's servers.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

/** Finds no invitation: the result comes on the main thread, unsuccessful. */
public class AppInvite {
    public static final Object API = new Object();

    public static class AppInviteApi {
        public static PendingResult getInvitation(GoogleApiClient client, Activity activity, boolean autoLaunchDeepLink) {
            return new PendingResult();
        }
    }

    public static class PendingResult {
        public void setResultCallback(ResultCallback<AppInviteInvitationResult> callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(new AppInviteInvitationResult()));
        }
    }
}
