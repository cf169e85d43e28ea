/*
 * Lets the user join a screen-share session with a 12-character code typed into three 4-character
 * fields, or create an invite link for someone else to use. attemptAccess sends the joined code as
 * the "key" query to the register endpoint, and a returned registrationId is passed to
 * ViewScreenActivity together with the key. getLink waits for the app's Firebase token, posts it
 * to the same endpoint, builds a shareable link from the returned key and caches the resulting
 * future. Codes can also arrive from a deep link (an App Invite result or the launching intent) or
 * from a local broadcast carrying a Firebase message. All of them go through parseCode, which
 * fills the fields and then either connects at once or asks the user first.
 */
package com.koushikdutta.inkwirf;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.future.TransformFuture;
import com.koushikdutta.boilerplate.WindowChromeCompatActivity;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.Map;

public class AccessingActivity extends WindowChromeCompatActivity {
    GoogleApiClient apiClient;

    /**
     * Handed to enableAutoManage below; connection failures get no handling here.
     */
    GoogleApiClient.OnConnectionFailedListener apiClientListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        }
    };

    /**
     * Looks up the session for the code currently in the three fields, showing a cancelable
     * progress dialog while the request runs.
     */
    public void attemptAccess() {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.connecting_dotdotdot)
                .setCancelable(true)
                .create();
        dialog.show();

        // The leading "" makes this string concatenation of the three Editables, so fields "abcd",
        // "efgh" and "ijkl" give "abcdefghijkl".
        final String key = "" + ((EditText)findViewById(R.id.key1)).getText() +
                ((EditText)findViewById(R.id.key2)).getText() +
                ((EditText)findViewById(R.id.key3)).getText();
        Ion.with(AccessingActivity.this)
                .load(registerUrl())
                .addQuery("key", key)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A user who cancelled the progress dialog has abandoned the attempt, so a
                        // late result is dropped without any message.
                        if (!dialog.isShowing())
                            return;
                        dialog.cancel();
                        if (e != null) {
                            Log.e(LOGTAG, "Error getting registration", e);
                            errorServer();
                            return;
                        }

                        // A reply whose "data" is missing or JSON null means no session matched
                        // the key.
                        JsonElement data = result.get("data");
                        if (data == null || data.isJsonNull()) {
                            AlertDialog dialog = new AlertDialog.Builder(AccessingActivity.this)
                                    .setMessage(R.string.session_not_found)
                                    .setCancelable(true)
                                    .create();
                            dialog.show();
                            return;
                        }

                        // Assumes "data" is an object holding a string "registrationId"; any other
                        // shape throws inside this callback.
                        JsonObject d = (JsonObject)data;
                        access(d.get("registrationId").getAsString(), key);
                    }
                });
    }

    /**
     * Opens the viewer for a session. parseIntent also calls this, passing a deep link's "channel"
     * value as the key.
     */
    public void access(String registrationId, String key) {
        final Intent intent = new Intent(AccessingActivity.this, ViewScreenActivity.class)
                .putExtra("registrationId", registrationId)
                .putExtra("key", key);
        startActivity(intent);
    }

    /**
     * Moves focus to the view with id next as soon as the field holds exactly 4 characters, which
     * chains key1 to key2, key2 to key3, and key3 to the access button.
     */
    void hookNext(int edit, final int next) {
        ((EditText)findViewById(edit)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 4) {
                    findViewById(next).requestFocus();
                }
            }
        });
    }

    final private String LOGTAG = "Inkwire";

    void errorServer() {
        AlertDialog dialog = new AlertDialog.Builder(AccessingActivity.this)
                .setMessage(R.string.error_contacting_server)
                .setCancelable(true)
                .create();
        dialog.show();
    }

    /** The session server is a setting: the system property session.server. */
    static String registerUrl() {
        // Both uses share this endpoint: attemptAccess sends a GET with a "key" query, and getLink
        // posts a JSON body holding the registrationId.
        return System.getProperty("session.server", "https://session-server.example") + "/register";
    }

    Future<String> future;
    /**
     * A cached future is reused while it is pending or has succeeded, so repeated Send or Copy
     * presses share one link. Only a failed future is rebuilt.
     */
    Future<String> getLink() {
        if (future != null && future.tryGetException() == null)
            return future;

        final AlertDialog dialog = new AlertDialog.Builder(AccessingActivity.this)
                .setMessage(R.string.creating_invite_link)
                .setCancelable(true)
                .create();
        dialog.show();

        // Turns the Firebase token into a link. It posts the token as "registrationId", and its
        // result is the inner request's future, which completes with the final link.
        class InviteLinkTransform extends TransformFuture<String, String> {
            @Override
            protected void transform(String token) throws Exception {
                JsonObject json = new JsonObject();
                json.addProperty("registrationId", token);
                setComplete(Ion.with(AccessingActivity.this)
                        .load(registerUrl())
                        .setJsonObjectBody(json)
                        .asJsonObject()
                        .then(new TransformFuture<String, JsonObject>() {
                            @Override
                            protected void transform(JsonObject result) throws Exception {
                                String key = result.get("key").getAsString();
                                // The key goes in the URL fragment, which parseIntent later reads
                                // back. The whole URL is then encoded as the "link" parameter, so
                                // "#" becomes "%23".
                                String intentLink = "https://invite-site.example/access#" + key;
                                String link = "https://dynamic-links.example/?ad=0&apn=com.koushikdutta.inkwirf" +
                                        "&link=" + Uri.encode(intentLink);
                                setComplete(link);
                            }
                        }));
            }
        }

        // Order of the chain: wait for the Firebase token, create the link on the server, then
        // close the dialog and report the outcome.
        Future<String> linkFuture = InkwireApplication.getFirebaseToken()
                .then(new InviteLinkTransform())
                .then(new TransformFuture<String, String>() {
                    @Override
                    protected void error(Exception e) {
                        // super.error passes the failure on to getLink's callers first, and the
                        // error dialog is shown only if the progress dialog is still up.
                        super.error(e);
                        if (!dialog.isShowing())
                            return;
                        dialog.dismiss();
                        Log.e(LOGTAG, "Error getting access code", e);
                        errorServer();
                    }

                    @Override
                    protected void transform(String result) throws Exception {
                        // If the user has cancelled the progress dialog, the link is not
                        // delivered, so the share or copy step does not happen.
                        if (!dialog.isShowing())
                            return;
                        dialog.dismiss();
                        setComplete(result);
                    }
                });
        future = linkFuture;
        return linkFuture;
    }

    /**
     * Set when a code arrives through a Firebase message. Such a code connects immediately; codes
     * from deep links first ask for confirmation.
     */
    boolean initiatedSession;
    void parseCode(String key) {
        // Only a 12-character code is accepted, split as characters 0–3, 4–7 and 8–11. A null
        // fragment or a code of any other length is ignored.
        if (key != null && key.length() == 12) {
            Log.i(LOGTAG, "Automatically opening session: " + key);
            ((EditText)findViewById(R.id.key1)).setText(key.subSequence(0, 4));
            ((EditText)findViewById(R.id.key2)).setText(key.subSequence(4, 8));
            ((EditText)findViewById(R.id.key3)).setText(key.subSequence(8, 12));

            if (initiatedSession) {
                attemptAccess();
            }
            else {
                AlertDialog dialog = new AlertDialog.Builder(AccessingActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.you_were_invited)
                        .setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                attemptAccess();
                            }
                        })
                        .setCancelable(true)
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                dialog.show();
            }
        }
    }

    /**
     * Handles two deep link forms. A link with both "registrationId" and "channel" query
     * parameters opens the viewer directly and closes this screen. Any other link has its fragment
     * treated as an access code.
     */
    void parseIntent(Intent intent) {
        if (intent == null || intent.getData() == null)
            return;
        String registrationId = intent.getData().getQueryParameter("registrationId");
        String channel = intent.getData().getQueryParameter("channel");
        if (registrationId != null && channel != null) {
            access(registrationId, channel);
            finish();
        }
        else {
            String key = intent.getData()
                    .getFragment();
            parseCode(key);
        }
    }

    BroadcastReceiver receiver;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is registered in onCreate, so it has to be removed here to stop messages
        // from reaching a destroyed activity.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.accessing);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        hookNext(R.id.key1, R.id.key2);
        hookNext(R.id.key2, R.id.key3);
        // The third field moves focus to the access button rather than to another field.
        hookNext(R.id.key3, R.id.access);

        // Accepts only Firebase messages whose "type" is "access_code" and feeds their
        // "access_code" value to parseCode as a session the user started.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TextUtils.equals("com.koushikdutta.inkwirf.FIREBASE_MESSAGE", intent.getAction())) {
                    RemoteMessage remoteMessage = intent.getParcelableExtra("remoteMessage");
                    try {
                        // A missing "remoteMessage" extra makes this throw; the catch below logs
                        // it and drops the message.
                        Map<String, String> data = remoteMessage.getData();
                        String type = data.get("type");
                        if ("access_code".equals(type)) {
                            String key = data.get("access_code");
                            initiatedSession = true;
                            parseCode(key);
                        }
                    } catch (Exception e) {
                        Log.e(LOGTAG, "Error", e);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.koushikdutta.inkwirf.FIREBASE_MESSAGE");
        // Only this app's own messaging service reaches the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        final View codeSection = findViewById(R.id.access_code_section);
        final View waiting = findViewById(R.id.waiting);

        // Runs once a link exists: it hides code entry, shows the waiting view and retitles the
        // toolbar.
        final Runnable linkMode = new Runnable() {
            @Override
            public void run() {
                codeSection.setVisibility(View.GONE);
                waiting.setVisibility(View.VISIBLE);
                getSupportActionBar().setTitle(R.string.send_link);
            }
        };

        findViewById(R.id.send_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLink().setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String link) {
                        // getLink's error handler has already shown the failure, so this callback
                        // just stops.
                        if (e != null)
                            return;

                        linkMode.run();

                        // Hands the link to the system share sheet as plain text.
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);
                    }
                });
            }
        });

        findViewById(R.id.copy_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLink().setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String link) {
                        if (e != null)
                            return;

                        linkMode.run();

                        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clip has no label, only the link text.
                        cm.setPrimaryClip(ClipData.newPlainText(null, link));
                        Toast.makeText(AccessingActivity.this, R.string.link_copied, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // Connects with the code typed into the three fields.
        findViewById(R.id.access).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptAccess();
            }
        });

        // Build GoogleApiClient with AppInvite API for receiving deep links
        apiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, apiClientListener)
                .addApi(AppInvite.API)
                .build();

        // Check if this app was launched from a deep link. Setting autoLaunchDeepLink to true
        // would automatically launch the deep link if one is found.
        boolean autoLaunchDeepLink = false;
        // With no invitation found, the launching intent is parsed instead, so plain deep links
        // still work.
        AppInvite.AppInviteApi.getInvitation(apiClient, this, autoLaunchDeepLink)
                .setResultCallback(
                        new ResultCallback<AppInviteInvitationResult>() {
                            @Override
                            public void onResult(@NonNull AppInviteInvitationResult result) {
                                if (result.getStatus().isSuccess()) {
                                    // Extract deep link from Intent
                                    Intent intent = result.getInvitationIntent();
                                    parseIntent(intent);
                                } else {
                                    Log.d(LOGTAG, "getInvitation: no deep link found.");
                                    parseIntent(getIntent());
                                }
                            }
                        });
    }
}
