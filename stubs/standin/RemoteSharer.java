// Stand-in for the remote sharer: the screen-sharing program on the other device.
package standin;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registered with the session server for its code. An access for its code gets a data offer and
 * an audio offer. On the data connection, "webstart" sends the password; "tcp:53518" takes the
 * password event, then sends displaySize and encodeSize lines and keeps the events it receives;
 * "tcp:53517" takes the password line, then sends its screen as one packet: a little-endian length,
 * two ints and the payload.
 */
public class RemoteSharer {
    public final String registrationId = UUID.randomUUID().toString();
    public final String code;
    public final String password = UUID.randomUUID().toString();
    /**
     * The screen sent is always this fixed byte string; it is not an image captured from a
     * display, as the screen-sharing program on the other device would send.
     */
    public final byte[] screen = "screen frame".getBytes(StandardCharsets.UTF_8);
    public final List<String> sockets = new CopyOnWriteArrayList<>();
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final Map<String, PeerConnection> connections = new ConcurrentHashMap<>();
    private final PeerConnectionFactory factory = new PeerConnectionFactory();
    private final SessionServer server;

    public RemoteSharer(SessionServer server) {
        this.server = server;
        code = server.register(registrationId);
        FirebaseMessaging.receivers.put(registrationId, message -> onMessage(message.getData()));
    }

    /** Pushes this sharer's code to the viewer that the invite code belongs to. */
    public void acceptInvite(String inviteCode) {
        send(server.lookup(inviteCode), "access_code", "access_code", code);
    }

    public void endSession() {
        for (PeerConnection connection : connections.values())
            connection.close();
    }

    private void send(String to, String type, String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder(to).addData("type", type);
        for (int i = 0; i < data.length; i += 2)
            builder.addData(data[i], data[i + 1]);
        FirebaseMessaging.getInstance().send(builder.build());
    }

    private void onMessage(Map<String, String> data) {
        if (!code.equals(data.get("channel")))
            return;
        if ("access".equals(data.get("type"))) {
            offer(data.get("registrationId"), "data", false);
            offer(data.get("registrationId"), "audio", true);
        }
        else if ("answer".equals(data.get("type"))) {
            connections.get(data.get("connection")).setRemoteDescription(null,
                    new SessionDescription(SessionDescription.Type.ANSWER, data.get("sdp")));
        }
    }

    private void offer(String viewer, String connection, boolean audio) {
        PeerConnection peerConnection = factory.createPeerConnection(new ArrayList<>(), new PeerConnection.Observer() {
            @Override
            public void onDataChannel(DataChannel channel) {
                serve(channel);
            }
        });
        connections.put(connection, peerConnection);
        peerConnection.createOffer(sdp -> {
            peerConnection.setLocalDescription(null, sdp);
            send(viewer, "offer", "channel", code, "connection", connection,
                    "audio", String.valueOf(audio), "sdp", sdp.description);
        }, new MediaConstraints());
    }

    private void serve(DataChannel channel) {
        sockets.add(channel.label());
        channel.registerObserver(new DataChannel.Observer() {
            boolean authorized;

            @Override
            public void onStateChange() {
                if (channel.state() == DataChannel.State.OPEN && channel.label().equals("webstart")) {
                    write(channel, password.getBytes(StandardCharsets.UTF_8));
                    channel.close();
                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                byte[] bytes = new byte[buffer.data.remaining()];
                buffer.data.get(bytes);
                for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
                    if (authorized)
                        events.add(line);
                    else if (channel.label().equals("tcp:53517") && line.equals(password))
                        authorized = sendScreen(channel);
                    else if (channel.label().equals("tcp:53518") && isPasswordEvent(line))
                        authorized = sendSizes(channel);
                    else
                        channel.close();
                }
            }
        });
    }

    private boolean isPasswordEvent(String line) {
        try {
            JSONObject json = new JSONObject(line);
            return "password".equals(json.getString("type")) && password.equals(json.getString("password"));
        }
        catch (JSONException e) {
            return false;
        }
    }

    private boolean sendSizes(DataChannel channel) {
        // These sizes are the same fixed numbers on every session; they do not come from any real
        // display, as the ones from the screen-sharing program would.
        write(channel, ("{\"type\":\"displaySize\",\"screenWidth\":1920,\"screenHeight\":1080}\n"
                + "{\"type\":\"encodeSize\",\"encodeWidth\":1280,\"encodeHeight\":720}\n").getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private boolean sendScreen(DataChannel channel) {
        ByteBuffer packet = ByteBuffer.allocate(12 + screen.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(8 + screen.length).putInt(0).putInt(0).put(screen).flip();
        write(channel, packet.array());
        return true;
    }

    private static void write(DataChannel channel, byte[] bytes) {
        channel.send(new DataChannel.Buffer(ByteBuffer.wrap(bytes), true));
    }
}
