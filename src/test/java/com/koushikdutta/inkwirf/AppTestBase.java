/*
 * Shared Robolectric setup: before each test it creates the application, a fresh server and
 * sharer, and the messaging service, so that Firebase messages sent to this device's token reach
 * the app. The helpers start activities through the manifest, poll the main looper until a
 * condition holds, and read or click the latest dialog.
 */
package com.koushikdutta.inkwirf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import standin.RemoteSharer;
import standin.SessionServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app as the manifest joins it, with the session server and a remote sharer on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    Application app;
    SessionServer server;
    RemoteSharer sharer;

    @Before
    public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new SessionServer();
        sharer = new RemoteSharer(server);
        // As Play services does, start the service that the manifest names for Firebase's messages.
        Intent messaging = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Finds the service by its manifest intent filter rather than by class name.
        String name = app.getPackageManager().resolveService(messaging, 0).serviceInfo.name;
        // create() runs onCreate, which registers this device's token for incoming messages.
        Robolectric.buildService(Class.forName(name).asSubclass(Service.class), messaging).create();
    }

    @After
    public void stopStandIns() {
        // Stops the server so none outlives its test.
        server.stop();
    }

    /** Starts the activity that the manifest resolves the intent to. */
    <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // setup() drives the activity through create, start and resume before returning.
        return Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup();
    }

    Intent started() {
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda keep the intent. Each call consumes one recorded
        // start.
        until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the main looper until the condition holds. */
    static void until(BooleanSupplier condition) {
        // Allows 10 seconds and sleeps 10 ms between checks, so that threads outside the looper
        // can make progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        // Gives null when there is no dialog or it has no message view.
        TextView view = dialog() == null ? null : dialog().findViewById(android.R.id.message);
        return view == null ? null : view.getText().toString();
    }

    void untilDialog(int message) {
        until(() -> dialog().isShowing() && app.getString(message).equals(message()));
    }

    static void clickDialog(int button) {
        dialog().getButton(button).performClick();
        // Runs the looper so the button's handlers finish before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
