/*
 * Answers a WebRTC offer that came as a Firebase message map. The constructor sets the offer as
 * the remote description and asks for an answer. onCreateSuccess makes that answer the local
 * description, and when ICE gathering completes the full local SDP goes back to the
 * registrationId. newSocket opens data channels on the same peer connection and wraps each one as
 * an AsyncSocket whose callbacks are posted to the AsyncServer's thread.
 */
package com.koushikdutta.inkwirf.gcmsocket;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.future.FutureCallback;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;

/**
 * A WebRTC peer connection whose signalling travels as Firebase messages: it answers the offer
 * it is made from once ICE gathering is complete, so no candidates are sent.
 */
public class GcmRtcConnection implements PeerConnection.Observer, SdpObserver {
    /**
     * One factory shared by every connection in the process.
     */
    static final PeerConnectionFactory factory = new PeerConnectionFactory();
    /**
     * Called only when the ICE state becomes DISCONNECTED.
     */
    public CompletedCallback closedCallback;
    /**
     * Stays null unless the offer's "audio" flag is "true".
     */
    public AudioTrack microphone;
    final AsyncServer server;
    final String registrationId;
    /**
     * The keys read from it are "sdp", "audio", "channel" and "connection".
     */
    final Map<String, String> offer;
    final PeerConnection peerConnection;

    public GcmRtcConnection(AsyncServer server, String registrationId, Map<String, String> offer) {
        this.server = server;
        this.registrationId = registrationId;
        this.offer = offer;
        // Passes an empty ICE server list, so no STUN or TURN server is configured.
        peerConnection = factory.createPeerConnection(new ArrayList<PeerConnection.IceServer>(), this);
        if (isAudio()) {
            // The microphone starts muted; the user is asked before it is enabled.
            microphone = factory.createAudioTrack("microphone", factory.createAudioSource(new MediaConstraints()));
            microphone.setEnabled(false);
            // The track is added before the answer is created so that the answer can include it.
            peerConnection.addTrack(microphone);
        }
        peerConnection.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.OFFER, offer.get("sdp")));
        // The answer comes back through onCreateSuccess, because this object is also the
        // SdpObserver.
        peerConnection.createAnswer(this, new MediaConstraints());
    }

    public boolean isAudio() {
        // A missing flag parses as false, so an offer without "audio" makes a data connection.
        return Boolean.parseBoolean(offer.get("audio"));
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        // Setting the local answer starts ICE gathering, and its completion is handled in
        // onIceGatheringChange.
        peerConnection.setLocalDescription(this, sdp);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        // Earlier gathering states are skipped, so the answer is sent once and its SDP already
        // holds every gathered candidate.
        if (state != PeerConnection.IceGatheringState.COMPLETE)
            return;
        // Echoes the offer's channel and connection ids so the sharer can match this answer to its
        // offer.
        FirebaseMessaging.getInstance().send(new RemoteMessage.Builder(registrationId)
                .addData("type", "answer")
                .addData("channel", offer.get("channel"))
                .addData("connection", offer.get("connection"))
                .addData("sdp", peerConnection.getLocalDescription().description)
                .build());
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        if (state == PeerConnection.IceConnectionState.DISCONNECTED && closedCallback != null)
            closedCallback.onCompleted(null);
    }

    public void newSocket(String label, FutureCallback<AsyncSocket> callback) {
        // The socket reaches the callback only when the channel reports OPEN.
        new DataChannelSocket(peerConnection.createDataChannel(label, new DataChannel.Init()), callback);
    }

    public void close() {
        peerConnection.close();
    }

    /**
     * A data channel as a socket. Its callbacks run on the server's thread; while paused, what
     * arrives is held until resume.
     */
    class DataChannelSocket implements AsyncSocket, DataChannel.Observer {
        /**
         * pending holds received bytes until the data callback consumes them. paused blocks
         * delivery.
         */
        final DataChannel channel;
        final ByteBufferList pending = new ByteBufferList();
        FutureCallback<AsyncSocket> openCallback;
        DataCallback dataCallback;
        CompletedCallback closedCallback;
        boolean paused;

        DataChannelSocket(DataChannel channel, FutureCallback<AsyncSocket> openCallback) {
            this.channel = channel;
            this.openCallback = openCallback;
            channel.registerObserver(this);
        }

        @Override
        public void onStateChange() {
            // Reads the state on the WebRTC callback thread, so the posted task acts on this
            // change and not on a later state.
            final DataChannel.State state = channel.state();
            server.post(new Runnable() {
                @Override
                public void run() {
                    if (state == DataChannel.State.OPEN) {
                        openCallback.onCompleted(null, DataChannelSocket.this);
                    }
                    else if (state == DataChannel.State.CLOSED) {
                        // Flushes bytes still held before reporting the close, unless the socket
                        // is paused.
                        emit();
                        if (closedCallback != null)
                            closedCallback.onCompleted(null);
                    }
                }
            });
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            // Copies the bytes before the task is posted, since the task runs later on the server
            // thread. For example, 5 bytes leave position 5 after put, and flip sets position 0
            // and limit 5 so they can be read.
            final ByteBuffer data = ByteBuffer.allocate(buffer.data.remaining()).put(buffer.data);
            data.flip();
            server.post(new Runnable() {
                @Override
                public void run() {
                    pending.add(data);
                    emit();
                }
            });
        }

        /**
         * Hands over the whole pending list. Whatever the callback leaves unread stays there for
         * the next emit.
         */
        void emit() {
            if (!paused && dataCallback != null && pending.remaining() > 0)
                dataCallback.onDataAvailable(pending);
        }

        @Override
        public void setDataCallback(DataCallback callback) {
            // Setting a callback does not flush held bytes. The next message, close or resume
            // delivers them.
            dataCallback = callback;
        }

        @Override
        public void setClosedCallback(CompletedCallback callback) {
            closedCallback = callback;
        }

        @Override
        public void write(ByteBufferList bb) {
            // Merges the list into one buffer and sends it as a single binary message.
            channel.send(new DataChannel.Buffer(bb.getAll(), true));
        }

        @Override
        public void pause() {
            // Takes effect at once. Incoming messages keep collecting in pending.
            paused = true;
        }

        @Override
        public void resume() {
            // Posted so that clearing the flag and flushing happen on the server thread, where
            // pending is touched.
            server.post(new Runnable() {
                @Override
                public void run() {
                    paused = false;
                    emit();
                }
            });
        }

        @Override
        public void close() {
            channel.close();
        }

        @Override
        public boolean isOpen() {
            // Reads the live channel state on each call.
            return channel.state() == DataChannel.State.OPEN;
        }

        @Override
        public AsyncServer getServer() {
            return server;
        }
    }
}
