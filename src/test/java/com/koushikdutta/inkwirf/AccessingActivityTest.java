/*
 * Robolectric tests of the access screen. They cover typing the three-part code, code and server
 * errors, sharing and copying an invite link, opening invite and session links, and a pushed code.
 * Each flow ends by checking which ViewScreenActivity intent was started, using the sharer and
 * server that AppTestBase creates fresh for every test.
 */
package com.koushikdutta.inkwirf;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccessingActivityTest extends AppTestBase {
    /**
     * Resolves the explicit intent through the manifest. setup() runs the activity through create,
     * start and resume.
     */
    AccessingActivity accessing() throws Exception {
        return this.<AccessingActivity>start(new Intent(app, AccessingActivity.class)).get();
    }

    void assertViewerStarted(String registrationId, String key) {
        // Waits for and takes the next recorded activity start, then checks that it is the viewer
        // with the expected extras.
        Intent viewer = started();
        assertEquals(ViewScreenActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(registrationId, viewer.getStringExtra("registrationId"));
        assertEquals(key, viewer.getStringExtra("key"));
    }

    /**
     * Splits a 12-character code into 4, 4 and the rest. For example, "000000000000" fills all
     * three fields with "0000". Codes shorter than 8 characters throw.
     */
    static void type(AccessingActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.key1)).setText(code.substring(0, 4));
        ((EditText) activity.findViewById(R.id.key2)).setText(code.substring(4, 8));
        ((EditText) activity.findViewById(R.id.key3)).setText(code.substring(8));
        // Access is clicked only after all three fields hold text.
        activity.findViewById(R.id.access).performClick();
    }

    static String inviteKey(String link) {
        // The shared text is a link whose "link" query parameter is itself a URL. The key is that
        // inner URL's fragment.
        return Uri.parse(Uri.parse(link).getQueryParameter("link")).getFragment();
    }

    @Test
    public void accessByCode() throws Exception {
        AccessingActivity activity = accessing();
        ((EditText) activity.findViewById(R.id.key1)).setText("ABCD");
        // Four characters in the first field move focus on to the second.
        assertTrue(activity.findViewById(R.id.key2).isFocused());
        type(activity, sharer.code);
        assertViewerStarted(sharer.registrationId, sharer.code);

        // An all-zero code is expected to match no session.
        type(activity, "000000000000");
        untilDialog(R.string.session_not_found);

        // With the server stopped, the same valid code must now fail to reach it.
        server.stop();
        type(activity, sharer.code);
        untilDialog(R.string.error_contacting_server);
    }

    @Test
    public void sendLinkSharesInvite() throws Exception {
        AccessingActivity activity = accessing();
        activity.findViewById(R.id.send_link).performClick();
        Intent send = started();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String key = inviteKey(send.getStringExtra(Intent.EXTRA_TEXT));
        // The key in the shared link must resolve on the server to this device's token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.lookup(key));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.waiting).getVisibility());
    }

    @Test
    public void copyLinkIsReusedBySendLink() throws Exception {
        AccessingActivity activity = accessing();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        activity.findViewById(R.id.copy_link).performClick();
        // Polls because the clipboard is filled after the click returns.
        until(clipboard::hasPrimaryClip);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(app.getString(R.string.link_copied), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.send_link).performClick();
        // The second link request must reuse the link already copied, not make a new one.
        assertEquals(link, started().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void inviteLinkAsksThenConnects() throws Exception {
        AccessingActivity activity = this.<AccessingActivity>start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://invite-site.example/access#" + sharer.code))).get();
        untilDialog(R.string.you_were_invited);
        // The invite link puts the code into the fields before asking; the last field holds
        // characters 8 onward.
        assertEquals(sharer.code.substring(8), ((EditText) activity.findViewById(R.id.key3)).getText().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertViewerStarted(sharer.registrationId, sharer.code);
    }

    @Test
    public void sessionLinkOpensViewer() throws Exception {
        AccessingActivity activity = this.<AccessingActivity>start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://invite-site.example/access?registrationId=sharer&channel=secret"))).get();
        assertViewerStarted("sharer", "secret");
        // The access screen closes itself after handing off.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushedCodeConnectsWithoutPrompt() throws Exception {
        AccessingActivity activity = accessing();
        // A broadcast from outside the app is no pushed message.
        app.sendBroadcast(new Intent("com.koushikdutta.inkwirf.FIREBASE_MESSAGE").putExtra("remoteMessage",
                new RemoteMessage.Builder("").addData("type", "access_code").addData("access_code", sharer.code).build()));
        // Runs the looper so that any receiver for the broadcast gets a chance to fill the fields.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((EditText) activity.findViewById(R.id.key1)).getText().toString());
        // Registers this device's token with the server for the sharer to accept, which should
        // start the viewer with the sharer's code.
        sharer.acceptInvite(server.register(FirebaseInstanceId.getInstance().getToken()));
        assertViewerStarted(sharer.registrationId, sharer.code);
        // This path must not show the invitation prompt.
        assertNotEquals(app.getString(R.string.you_were_invited), message());
    }
}
