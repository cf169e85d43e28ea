// Stand-in for WebRTC, whose Android library is native code that cannot load here.
package org.webrtc;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Peer connections in this process, linked through the session description that one side creates
 * and the other sets. All callbacks come in order on one signalling thread; ICE gathering
 * completes at once.
 */
public class PeerConnection {
    public static class IceServer {
    }

    public enum IceGatheringState { COMPLETE }

    public enum IceConnectionState { DISCONNECTED }

    public interface Observer {
        default void onIceGatheringChange(IceGatheringState state) {
        }

        default void onIceConnectionChange(IceConnectionState state) {
        }

        default void onDataChannel(DataChannel dataChannel) {
        }
    }

    static final ExecutorService signalling = Executors.newSingleThreadExecutor();
    private static final Map<String, PeerConnection> created = new ConcurrentHashMap<>();
    private final Observer observer;
    private final List<DataChannel> channels = new CopyOnWriteArrayList<>();
    private volatile PeerConnection remote;
    private volatile SessionDescription local;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /** No sound travels between the linked connections here, so the track is not kept. */
    public void addTrack(AudioTrack track) {
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(SessionDescription.Type.OFFER, sdpObserver);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(SessionDescription.Type.ANSWER, sdpObserver);
    }

    private void create(SessionDescription.Type type, SdpObserver sdpObserver) {
        String id = UUID.randomUUID().toString();
        created.put(id, this);
        signalling.execute(() -> sdpObserver.onCreateSuccess(new SessionDescription(type, id)));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        local = sdp;
        signalling.execute(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
    }

    public SessionDescription getLocalDescription() {
        return local;
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        PeerConnection other = created.remove(sdp.description);
        if (other != null) {
            remote = other;
            other.remote = this;
        }
    }

    /** The channel opens, and the other side gets its end, once an observer is registered. */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label);
        channels.add(channel);
        channel.open = () -> {
            DataChannel end = new DataChannel(label);
            channel.peer = end;
            end.peer = channel;
            remote.channels.add(end);
            remote.observer.onDataChannel(end);
            channel.setState(DataChannel.State.OPEN);
            end.setState(DataChannel.State.OPEN);
        };
        return channel;
    }

    /** Closes the channels, and the other side learns that the connection is lost. */
    public void close() {
        for (DataChannel channel : channels)
            channel.close();
        signalling.execute(() -> {
            if (remote != null)
                remote.observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
        });
    }
}
