/*
 * Robolectric tests of the viewer screen, run against the sharer. They cover video decoding,
 * scaling of touch events, the microphone prompt and its notification toggle, disconnection,
 * confirming on back, a burst of resizes, and offers meant for another channel. viewer() starts
 * the activity with the extras AccessingActivity passes and waits until the sharer's encode size
 * has set surfaceWidth, so each test begins with a live session.
 */
package com.koushikdutta.inkwirf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.koushikdutta.async.Util;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ViewScreenActivityTest extends AppTestBase {
    /** Starts the viewer as AccessingActivity does, and waits for the sharer's encode size. */
    ActivityController<ViewScreenActivity> viewer(String key) throws Exception {
        ActivityController<ViewScreenActivity> controller = start(new Intent(app, ViewScreenActivity.class)
                .putExtra("registrationId", sharer.registrationId).putExtra("key", key));
        // For any key other than the sharer's code no size arrives, so the wait ends at once.
        until(() -> controller.get().surfaceWidth > 0 || !key.equals(sharer.code));
        return controller;
    }

    NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    @Test
    public void viewerDecodesSharedScreen() throws Exception {
        List<byte[]> decoded = new CopyOnWriteArrayList<>();
        List<Thread> decoders = new CopyOnWriteArrayList<>();
        // This decoder copies each input to its output and records the bytes. It is registered
        // before the viewer starts, so the activity's codec uses it.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
            byte[] bytes = new byte[in.remaining()];
            in.get(bytes);
            decoded.add(bytes);
            out.put(bytes);
        }));
        ActivityController<ViewScreenActivity> controller = viewer(sharer.code);
        ViewScreenActivity activity = controller.get();
        ViewGroup.LayoutParams lp = activity.surfaceView.getLayoutParams();
        assertEquals(activity.frame.getMeasuredWidth(), lp.width);
        // The surface keeps a 1280:720 ratio at the frame's width. For a width of 1080, 1080 * 720
        // / 1280 gives 607 with integer division, hence the tolerance of 1.
        assertEquals(activity.frame.getMeasuredWidth() * 720 / 1280, lp.height, 1);

        // Robolectric's SurfaceView has no surface, so the video socket gets one made here.
        activity.session.dataConnection.newSocket("tcp:53517", (e, socket) -> {
            // Paused so that data arriving before mirror starts is held in the socket, not
            // dropped.
            socket.pause();
            // Sends the activity's password line before any video is read.
            Util.writeAll(socket, (activity.password + "\n").getBytes(), ex -> { });
            // mirror runs on its own thread because it keeps decoding until it is told to stop.
            decoders.add(new Thread(() -> activity.mirror(new Surface(new SurfaceTexture(0)), 1280, 720, socket)));
            decoders.get(0).start();
        });
        until(() -> !decoded.isEmpty());
        // The first decoded buffer must be exactly the sharer's screen bytes.
        assertArrayEquals(sharer.screen, decoded.get(0));

        // The sharer sends no more frames, and pausing still ends the decoder.
        controller.pause();
        // Waits at most 2 seconds for the decoder thread to end.
        decoders.get(0).join(2000);
        assertFalse(decoders.get(0).isAlive());
    }

    @Test
    public void touchesReachSharerScaled() throws Exception {
        ViewScreenActivity activity = viewer(sharer.code).get();
        int w = activity.surfaceWidth, h = activity.surfaceHeight;
        // A touch at the surface's full size is expected to arrive as 1920,1080, and a touch at
        // half the width as 960, so the viewer scales surface coordinates into that space.
        activity.surfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w, h, 0));
        activity.surfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, w / 2f, 0, 0));
        activity.surfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Events reach the sharer asynchronously, so the test polls for all three.
        until(() -> sharer.events.size() == 3);
        assertEquals(Arrays.asList("{\"type\":\"mousedown\",\"clientX\":1920,\"clientY\":1080}",
                "{\"type\":\"mousemove\",\"clientX\":960,\"clientY\":0}",
                "{\"type\":\"mouseup\",\"clientX\":0,\"clientY\":0}"), sharer.events);
    }

    @Test
    public void microphoneAskedThenToggledFromNotification() throws Exception {
        ViewScreenActivity activity = viewer(sharer.code).get();
        untilDialog(R.string.enable_the_microphone);
        // The microphone track starts muted until the dialog is accepted.
        assertTrue(activity.session.isMicrophoneMute());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.session.isMicrophoneMute());

        // With the microphone on, the notification's first action offers to mute, and sending its
        // intent must mute again.
        Notification.Action toggle = shadowOf(notifications()).getNotification(345).actions[0];
        assertEquals(app.getString(R.string.mute_chat), toggle.title);
        toggle.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.session.isMicrophoneMute());
    }

    @Test
    public void disconnectedSessionEndsViewer() throws Exception {
        ActivityController<ViewScreenActivity> controller = viewer(sharer.code);
        // The notification stays ongoing while the session is active.
        assertTrue((shadowOf(notifications()).getNotification(345).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        sharer.endSession();
        untilDialog(R.string.session_disconnected);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // Destroying the finished viewer must cancel its notification.
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        ViewScreenActivity activity = viewer(sharer.code).get();
        activity.onBackPressed();
        untilDialog(R.string.confirm_exit);
        // Back alone must not close the viewer. Only the positive button does.
        assertFalse(activity.isFinishing());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resizeBurstOpensOneVideoSocket() throws Exception {
        ViewScreenActivity activity = viewer(sharer.code).get();
        // A resize immediately followed by a direct connect is the burst that must not open two
        // video sockets.
        activity.resizeWindow();
        activity.connect264();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        until(() -> sharer.sockets.contains("tcp:53517"));
        // Real time passes so that socket opens on other threads reach the sharer before the clock
        // moves on again.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Exactly one socket with that label may have been opened.
        assertEquals(1, sharer.sockets.stream().filter("tcp:53517"::equals).count());
    }

    @Test
    public void offerForAnotherChannelIsIgnored() throws Exception {
        // The viewer's key does not match the sharer's code, so its own access request gets no
        // session.
        ViewScreenActivity activity = viewer("another code").get();
        // Another viewer's access: the sharer offers on its own channel, which this viewer ignores.
        FirebaseMessaging.getInstance().send(new RemoteMessage.Builder(sharer.registrationId)
                .addData("type", "access").addData("channel", sharer.code)
                .addData("registrationId", FirebaseInstanceId.getInstance().getToken()).build());
        // Waits in real time and then runs the looper so that any offer broadcast would have been
        // handled before the check.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.session.dataConnection);
    }
}
