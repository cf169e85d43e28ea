// Stand-in for the session server: /register on loopback, on a port of its own choosing.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GET /register?key=KEY answers {"data": {"registrationId": ...}}, or {"data": null} for an unknown
 * key; POST {"registrationId": ...} gives that registrationId a new 12-character key: {"key": ...}.
 * Starting it points the system property session.server at it.
 */
public class SessionServer {
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final Map<String, String> registrations = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;

    public SessionServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/register", exchange -> {
            JsonObject reply = new JsonObject();
            if ("POST".equals(exchange.getRequestMethod())) {
                JsonObject body = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
                reply.addProperty("key", register(body.get("registrationId").getAsString()));
            }
            else {
                String query = exchange.getRequestURI().getQuery();
                String registrationId = query == null ? null : lookup(query.replaceFirst("^key=", ""));
                JsonObject data = null;
                if (registrationId != null) {
                    data = new JsonObject();
                    data.addProperty("registrationId", registrationId);
                }
                reply.add("data", data);
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        System.setProperty("session.server", "http://127.0.0.1:" + http.getAddress().getPort());
    }

    public String register(String registrationId) {
        StringBuilder key = new StringBuilder();
        while (key.length() < 12)
            key.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        registrations.put(key.toString(), registrationId);
        return key.toString();
    }

    public String lookup(String key) {
        return registrations.get(key);
    }

    public void stop() {
        http.stop(0);
    }
}
