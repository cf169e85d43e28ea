// Stand-in for Google Play services' app invites, which need the Play services app and Google's servers.
package com.google.android.gms.appinvite;

import android.content.Intent;

/** "No invitation": the status is never a success. */
public class AppInviteInvitationResult {
    public static class Status {
        public boolean isSuccess() {
            return false;
        }
    }

    public Status getStatus() {
        return new Status();
    }

    public Intent getInvitationIntent() {
        return null;
    }
}
