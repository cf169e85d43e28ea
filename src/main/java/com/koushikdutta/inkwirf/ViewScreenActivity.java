/*
 * Shows a remote screen from an InkwireSession data connection and sends touches back to it. After
 * the session connects, the "webstart" socket yields a password. A newline-delimited JSON socket
 * on tcp:53518 then brings in display and encode sizes and carries touch events out as mouse
 * events. Once the encode size, the surface and the session are ready, a video socket on tcp:53517
 * feeds length-prefixed H.264 packets to a MediaCodec decoder, which draws onto the SurfaceView on
 * its own thread. An ongoing notification carries a mic toggle, handled by a broadcast receiver
 * that checks a per-instance token.
 */
package com.koushikdutta.inkwirf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.BufferedDataSink;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.LineEmitter;
import com.koushikdutta.async.PushParser;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.callback.ValueCallback;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.parser.StringParser;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.inkwirf.gcmsocket.GcmRtcConnection;
import com.koushikdutta.virtualdisplay.ThrottleTimeout;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewScreenActivity extends AppCompatActivity {
    /**
     * Full contents of the "webstart" socket. It is sent as the first line of each video socket
     * and as a "password" event on each event socket.
     */
    String password;
    /**
     * Set only by "encodeSize" events and zero until then. While either is zero, resizeWindow and
     * the video connection both do nothing.
     */
    int encodeWidth;
    int encodeHeight;
    /**
     * Set by "displaySize" events and used only to scale touch coordinates. Until the event
     * arrives, mouse events carry coordinate 0.
     */
    int screenWidth;
    int screenHeight;
    /**
     * The raw event socket, kept so it can be closed when inputSocket replaces it; webSocket wraps
     * the same socket for buffered writes.
     */
    AsyncSocket internalWebSocket;
    BufferedDataSink webSocket;
    /**
     * Every connect264 request passes through this throttle, whose callback ignores the posted
     * values and tries to open a video socket.
     */
    ThrottleTimeout<Object> connectThrottle = new ThrottleTimeout<>(new Handler(), 1000, new ValueCallback<List<Object>>() {
        @Override
        public void onResult(List<Object> value) {
            // The decoder format needs the encode size, so no socket is opened before an
            // "encodeSize" event has arrived.
            if (session == null || session.dataConnection == null || encodeWidth == 0 || encodeHeight == 0)
                return;
            session.dataConnection.newSocket("tcp:53517", new FutureCallback<AsyncSocket>() {
                @Override
                public void onCompleted(Exception e, final AsyncSocket result) {
                    if (e != null)
                        return;
                    // Paused so no video bytes arrive before mirror has installed its parser and
                    // started the codec. mirror resumes the socket after start.
                    result.pause();
                    // The password goes out as a single line before any video is read; the result
                    // of the write is ignored.
                    Util.writeAll(result, (password + "\n").getBytes(), new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception ex) {
                        }
                    });
                    // mirror blocks until decoding ends, so it gets its own thread. The surface is
                    // read at that moment; if it is missing or invalid, mirror just closes the
                    // socket.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mirror(surfaceView.getHolder().getSurface(), encodeWidth, encodeHeight, result);
                        }
                    }, "MirrorDecoder").start();
                }
            });
        }
    });
    SurfaceView surfaceView;
    FrameLayout frame;
    /**
     * Displayed video size worked out by resizeWindow. While either is zero, sendMouseEvent drops
     * touches.
     */
    int surfaceWidth;
    int surfaceHeight;

    @Override
    protected void onDestroy() {
        // Teardown unregisters the mic receiver and destroys the session. It cancels all of this
        // app's notifications, including id 345, then flags the decode loop to stop.
        cleanupReceiver();
        if (session != null) {
            session.destroy();
            session = null;
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancelAll();
        stopThreads();
        super.onDestroy();
    }

    /**
     * Accepts null. The null data callback goes in before close so that late bytes are not pushed
     * into the parser.
     */
    static void cleanupSocket(AsyncSocket mirrorVideoSocket) {
        if (mirrorVideoSocket != null) {
            mirrorVideoSocket.setDataCallback(new DataCallback.NullDataCallback());
            mirrorVideoSocket.close();
        }
    }

    /**
     * One instance per decode loop. It is volatile because the UI and socket threads clear it
     * while the decoder thread polls it.
     */
    class MirrorState {
        volatile boolean running = true;
    }

    MirrorState currentState;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops decoding when the activity leaves the foreground; onResume restarts nothing
        // itself. A new loop starts only when connect264 runs again, from surface callbacks or a
        // resize.
        stopThreads();
    }

    /**
     * Only clears the flag; the decoder thread notices within one 100 ms output poll and then
     * tears down its codec and socket.
     */
    void stopThreads() {
        if (currentState != null) {
            currentState.running = false;
            currentState = null;
        }
    }

    /**
     * This runs on a dedicated thread and returns only when decoding ends. It closes the socket
     * and returns at once if the surface is null or not valid.
     */
    void mirror(Surface surface, int encodeWidth, int encodeHeight, final AsyncSocket mirrorVideoSocket) {
        if (surface == null || !surface.isValid()) {
            cleanupSocket(mirrorVideoSocket);
            return;
        }

        // Ends any earlier loop so that only the newest decoder keeps drawing to the surface.
        stopThreads();
        final MirrorState state = new MirrorState();
        currentState = state;

        MediaCodec videoCodec = null;

        try {
            // A device without an AVC decoder ends this thread with an AssertionError.
            videoCodec = MediaCodec.createDecoderByType("video/avc");
        } catch (IOException e) {
            throw new AssertionError(e);
        }

        MediaFormat video = MediaFormat.createVideoFormat("video/avc", encodeWidth, encodeHeight);
        PushParser parser = new PushParser(mirrorVideoSocket);
        // The length prefix of each packet is read as little-endian.
        parser.setOrder(ByteOrder.LITTLE_ENDIAN);
        final MediaCodec finalVideoCodec = videoCodec;
        // Each callback gets one length-prefixed packet and registers itself again to read the
        // next one. After an exception it does not register again, so parsing stops.
        parser.readLenByteBufferList(new PushParser.ParseCallback<ByteBufferList>() {
            ByteBuffer[] videoInputBuffers;

            @Override
            public void parsed(ByteBufferList bb) {
                try {
                    // Input buffers are fetched on the first packet. The socket is resumed only
                    // after start, so the codec is running by then.
                    if (videoInputBuffers == null)
                        videoInputBuffers = finalVideoCodec.getInputBuffers();
                    // skip the two int header fields
                    bb.getInt();
                    bb.getInt();
                    // Frame bytes left after the 8 header bytes. For example, a 1008-byte packet
                    // queues 1000 bytes.
                    int size = bb.remaining();
                    // A timeout of -1 blocks the socket's thread until the decoder frees an input
                    // slot, so a slow decoder holds back reading. A negative index drops the
                    // packet.
                    int index = finalVideoCodec.dequeueInputBuffer(-1);
                    if (index >= 0) {
                        ByteBuffer b = videoInputBuffers[index];
                        b.clear();
                        ByteBuffer copy = bb.getAll();
                        b.put(copy);
                        ByteBufferList.reclaim(copy);
                        // Resets the position to 0 so the codec reads from the start; the length
                        // comes from size, not from the buffer limit.
                        b.clear();
                        // The presentation time is the local arrival time in microseconds, not a
                        // time taken from the stream.
                        finalVideoCodec.queueInputBuffer(index, 0, size, TimeUnit.NANOSECONDS.toMicros(System.nanoTime()), 0);
                    }
                    bb.recycle();
                    parser.readLenByteBufferList(this);
                }
                catch (Exception e) {
                    // Closing the socket fires the closed callback installed below, which clears
                    // state.running and ends the output loop.
                    Log.e(LOGTAG, "MediaCodec error", e);
                    bb.recycle();
                    cleanupSocket(mirrorVideoSocket);
                    try {
                        finalVideoCodec.stop();
                    }
                    catch (Exception e2) {
                    }
                }
            }
        });

        // Runs on the socket's own thread so that checking isOpen and installing the callback
        // cannot miss a close in between. An already-closed socket stops the loop at once.
        mirrorVideoSocket.getServer().post(new Runnable() {
            @Override
            public void run() {
                CompletedCallback cb = new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        Log.e(LOGTAG, "Decoder Socket closed", ex);
                        state.running = false;
                    }
                };
                if (!mirrorVideoSocket.isOpen())
                    cb.onCompleted(null);
                else
                    mirrorVideoSocket.setClosedCallback(cb);
            }
        });

        try {
            // Output is rendered straight to the surface. The socket is resumed only after start,
            // so no packet reaches a codec that is not yet running.
            videoCodec.configure(video, surface, null, 0);
            videoCodec.start();
            mirrorVideoSocket.resume();
            while (state.running) {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // This waits up to 100 ms for output, so state.running is checked at least that
                // often even when no frames arrive.
                int index = videoCodec.dequeueOutputBuffer(info, 100000);
                // Passing true draws the frame. Negative results, such as a timeout or a format
                // change, just go round the loop again.
                if (index >= 0) {
                    videoCodec.releaseOutputBuffer(index, true);
                }
            }
        }
        catch (Exception e) {
            Log.e(LOGTAG, "MediaCodec error", e);
        }
        finally {
            Log.i(LOGTAG, "Decoder stopping");
            // Each teardown step has its own try, so a failing stop still lets release run.
            cleanupSocket(mirrorVideoSocket);

            try {
                videoCodec.stop();
            }
            catch (Exception e) {
                Log.e(LOGTAG, "Decoder Stop error", e);
            }
            try {
                videoCodec.release();
            }
            catch (Exception e) {
                Log.e(LOGTAG, "Decoder Release error", e);
            }
            Log.i(LOGTAG, "Decoder stopped");
        }
    }

    /**
     * Called on the main thread through handler. Unknown types are ignored, and missing fields
     * become 0.
     */
    void parseEvent(JSONObject json, String type) {
        if ("displaySize".equals(type)) {
            screenWidth = json.optInt("screenWidth", 0);
            screenHeight = json.optInt("screenHeight", 0);
        }
        else if ("encodeSize".equals(type)) {
            encodeWidth = json.optInt("encodeWidth", 0);
            encodeHeight = json.optInt("encodeHeight", 0);
            // A new encode size resizes the surface, which in turn requests a video connection.
            resizeWindow();
        }
    }

    /**
     * Fits the encode aspect ratio inside the frame by dividing both sides by the larger ratio.
     * For example, encode 1280x720 in a 1080x1920 frame gives ratios 1.185 and 0.375. Dividing by
     * 1.185 gives about 1080x607.
     */
    void resizeWindow() {
        int dw = frame.getMeasuredWidth();
        int dh = frame.getMeasuredHeight();
        // Returns before layout or before the encode size is known; the layout listener and the
        // encodeSize event call this again later.
        if (encodeWidth == 0 || encodeHeight == 0 || dh == 0 || dw == 0)
            return;

        float xratio = (float)encodeWidth / dw;
        float yratio = (float)encodeHeight / dh;
        float ratio = Math.max(xratio, yratio);
        surfaceWidth = (int)(encodeWidth / ratio);
        surfaceHeight = (int)(encodeHeight / ratio);
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        lp.width = surfaceWidth;
        lp.height = surfaceHeight;
        surfaceView.setLayoutParams(lp);

        // Every successful resize asks for a video connection, including ones that come only from
        // layout changes.
        connect264();
    }

    void connect264() {
        connectThrottle.postThrottled(null);
    }

    /**
     * Makes this socket the only event socket, closing any previous one first.
     */
    void inputSocket(AsyncSocket socket) {
        if (webSocket != null) {
            internalWebSocket.close();
        }
        webSocket = new BufferedDataSink(socket);
        internalWebSocket = socket;

        // Retries only if no line has arrived yet, up to 5 times, each a second apart. attempts is
        // never reset, so the limit covers the whole activity.
        socket.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (!hasConnected && attempts < 5) {
                    attempts++;
                    session.server.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectWebSocket();
                        }
                    }, 1000);
                }
            }
        });

        LineEmitter emitter = new LineEmitter(Charsets.UTF_8);
        emitter.setLineCallback(new LineEmitter.StringCallback() {
            @Override
            public void onStringAvailable(String s) {
                // Receiving any line counts as connected and stops later close retries.
                hasConnected = true;
                try {
                    // Each line must be a JSON object with a "type" field. It is parsed on the
                    // socket thread, and a malformed line ends in an AssertionError. The result is
                    // handled on the main thread because parseEvent touches views.
                    final JSONObject json = new JSONObject(s);
                    final String type = json.getString("type");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            parseEvent(json, type);
                        }
                    });
                }
                catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        });
        socket.setDataCallback(emitter);
    }

    /**
     * Writes one newline-ended JSON line using the platform default charset. inputSocket must have
     * run first, since webSocket is null before then.
     */
    void sendEvent(JSONObject event) {
        ByteBufferList list = new ByteBufferList();
        String s = event.toString() + "\n";
        byte[] bytes = s.getBytes();
        ByteBuffer b = ByteBuffer.allocate(bytes.length);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.put(bytes);
        b.flip();
        list.add(b);
        webSocket.write(list);
    }

    /**
     * Scales from surface pixels to remote screen pixels. For example, x 540 on a 1080-wide
     * surface with screenWidth 2560 gives clientX 1280.
     */
    void sendMouseEvent(String type, MotionEvent e) {
        if (surfaceWidth == 0 || surfaceHeight == 0)
            return;

        try {
            JSONObject event = new JSONObject();
            event.put("type", type);
            int clientX = (int)(screenWidth * e.getX() / surfaceWidth);
            int clientY = (int)(screenHeight * e.getY() / surfaceHeight);
            event.put("clientX", clientX);
            event.put("clientY", clientY);
            sendEvent(event);
        }
        catch (JSONException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * Created by onCreate and set to null by onDestroy. Its dataConnection carries all three
     * sockets.
     */
    InkwireSession session;
    boolean hasConnected;
    int attempts = 0;
    /**
     * Built on the main thread during construction, so posted work runs on the UI thread.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_screen);
        createReceiver();
        frame = (FrameLayout)findViewById(R.id.frame);
        frame.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Resizes only when the frame's bounds actually change.
                if (left != oldLeft || right != oldRight || top != oldTop || bottom != oldBottom) {
                    resizeWindow();
                }
            }
        });
        surfaceView = (SurfaceView)findViewById(R.id.surface_view);
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sendMouseEvent("mousedown", event);
                        break;
                    case MotionEvent.ACTION_UP:
                        sendMouseEvent("mouseup", event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        sendMouseEvent("mousemove", event);
                        break;
                }
                // Every touch is consumed; only down, up and move are sent.
                return true;
            }
        });

        Intent intent = getIntent();
        String registrationId = intent.getStringExtra("registrationId");
        String key = intent.getStringExtra("key");

        // Cancelling the connecting dialog closes the activity.
        final AlertDialog dialog = new AlertDialog.Builder(this)
        .setMessage(R.string.connecting_dotdotdot)
        .setCancelable(true)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        })
        .create();
        dialog.show();

        session = new InkwireSession(this);
        // Runs once per new connection, possibly off the main thread, so UI work is posted to
        // handler. An audio connection only prompts for the mic; any other sets up the close
        // dialog, the surface callbacks and the webstart socket.
        session.onNewConnection = new ValueCallback<GcmRtcConnection>() {
            @Override
            public void onResult(GcmRtcConnection value) {
                updateNotification();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });

                if (value.isAudio()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            promptMic();
                        }
                    });
                    return;
                }

                // When the data connection closes, a dialog that cannot be cancelled offers only
                // finish; it is skipped if the activity is already destroyed.
                session.dataConnection.closedCallback = new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isDestroyed())
                                    return;
                                AlertDialog dialog = new AlertDialog.Builder(ViewScreenActivity.this)
                                        .setTitle(R.string.app_name)
                                        .setMessage(R.string.session_disconnected)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                .setCancelable(false)
                                .create();
                                dialog.show();
                            }
                        });
                    }
                };

                // Surface creation and size changes each request a video connection, because
                // decoding needs a valid surface.
                surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        connect264();
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        connect264();
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                    }
                });

                // The "webstart" socket's full contents become the password, which both later
                // sockets send first.
                session.dataConnection.newSocket("webstart", new FutureCallback<AsyncSocket>() {
                    @Override
                    public void onCompleted(Exception e, AsyncSocket result) {
                        if (e != null)
                            return;
                        StringParser parser = new StringParser();
                        parser.parse(result)
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String p) {
                                password = p;
                                connectWebSocket();
                            }
                        });
                    }
                });
            }
        };
        // Starts the session with the intent extras; setup continues in onNewConnection.
        session.access(registrationId, key);
    }

    /**
     * Opens the event socket. The password event must be the first thing sent on it, so it is
     * written right after inputSocket installs the sink.
     */
    void connectWebSocket() {
        session.dataConnection.newSocket("tcp:53518", new FutureCallback<AsyncSocket>() {
            @Override
            public void onCompleted(Exception e, AsyncSocket result) {
                if (e != null)
                    return;
                inputSocket(result);
                try {
                    JSONObject json = new JSONObject();
                    json.put("type", "password");
                    json.put("password", password);
                    sendEvent(json);
                }
                catch (JSONException ex) {
                    throw new AssertionError(ex);
                }
            }
        });
    }

    /**
     * Enabling toggles the mic and refreshes the notification so the action button matches the new
     * state.
     */
    void promptMic() {
        AlertDialog dialog = new AlertDialog.Builder(this)
        .setMessage(R.string.enable_the_microphone)
        .setPositiveButton(R.string.enable_microphone, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                session.toggleMic();
                updateNotification();
            }
        })
        .setNegativeButton(R.string.no_thanks, null)
        .setCancelable(false)
        .create();
        dialog.show();
    }

    private Notification.Builder createNotificationBuilder() {
        // Tapping the notification launches StartActivity as a launcher entry.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, StartActivity.class)
                        .setAction(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER), 0, null);

        Notification.Builder builder = new Notification.Builder(this)
                .setContentIntent(pi)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_stat_communication_quick_contacts_dialer)
                .setContentTitle(getString(R.string.app_name));
        builder.setOngoing(true);
        return builder;
    }

    private static final String LOGTAG = "Inkwire";

    /**
     * The icon and label follow the current mute state, and each tap toggles it. The MUTE_MIC
     * extra records that state, but the receiver shown reads only the action and the token.
     */
    private void addNotificationMicButton(Notification.Builder builder) {
        Intent toggleMicIntent = new Intent(ACTION_TOGGLE_MIC);
        toggleMicIntent.setPackage(getPackageName());
        toggleMicIntent.putExtra(TOGGLE_MIC_TOKEN, toggleMicToken);
        if (!session.isMicrophoneMute()) {
            toggleMicIntent.putExtra(MUTE_MIC, 0);
            builder.addAction(R.drawable.ic_stat_av_mic, getString(R.string.mute_chat), PendingIntent.getBroadcast(this, 0, toggleMicIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        else {
            toggleMicIntent.putExtra(MUTE_MIC, 1);
            builder.addAction(R.drawable.ic_stat_av_moff, getString(R.string.enable_microphone), PendingIntent.getBroadcast(this, 0, toggleMicIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    private void updateNotification() {
        Notification.Builder builder = createNotificationBuilder();
        addNotificationMicButton(builder);

        builder.setContentText(getString(R.string.connected_to_screenshare));
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // A fixed id means each update replaces the same ongoing notification.
        nm.notify(345, builder.build());
    }
    
    private static final String MUTE_MIC = "mute_mic";
    private static final String ACTION_TOGGLE_MIC = "com.koushikdutta.inkwirf.action.TOGGLE_MIC";
    private static final String TOGGLE_MIC_TOKEN = "toggle_mic_token";
    /**
     * Random per activity instance. The receiver acts only on intents that carry this exact token,
     * so buttons built by another instance do nothing here.
     */
    private final String toggleMicToken = UUID.randomUUID().toString();
    BroadcastReceiver mReceiver;

    /**
     * Unregister errors are ignored, and the field is always cleared, so repeated calls are
     * harmless.
     */
    private void cleanupReceiver() {
        if (mReceiver != null) {
            try {
                unregisterReceiver(mReceiver);
            }
            catch (Exception e) {
            }
            mReceiver = null;
        }
    }

    private void createReceiver() {
        // Clears any earlier receiver first so only one stays registered.
        cleanupReceiver();

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TextUtils.equals(ACTION_TOGGLE_MIC, intent.getAction())
                        && TextUtils.equals(toggleMicToken, intent.getStringExtra(TOGGLE_MIC_TOKEN))) {
                    session.toggleMic();
                    updateNotification();
                }
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_TOGGLE_MIC);
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void onBackPressed() {
        // Back leaves only after the user confirms; "no" just closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.confirm_exit)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ViewScreenActivity.super.onBackPressed();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
        dialog.show();
    }
}
