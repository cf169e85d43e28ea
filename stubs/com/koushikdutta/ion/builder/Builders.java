// Stand-in for the maker's HTTP library, which may not be fetched: written from this app's calls.
package com.koushikdutta.ion.builder;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.MultiFuture;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** An HTTP request: a GET, or a POST once it has a JSON body. It runs on a thread of its own. */
public class Builders {
    private String url;
    private JsonObject body;

    public Builders load(String url) {
        this.url = url;
        return this;
    }

    public Builders addQuery(String name, String value) {
        url += (url.contains("?") ? "&" : "?") + URLEncoder.encode(name, StandardCharsets.UTF_8)
                + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
        return this;
    }

    public Builders setJsonObjectBody(JsonObject body) {
        this.body = body;
        return this;
    }

    /** Parses the response with Gson; the callbacks run on the main thread. */
    public Future<JsonObject> asJsonObject() {
        MultiFuture<JsonObject> ret = new MultiFuture<>();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    JsonObject result = new Gson().fromJson(reader, JsonObject.class);
                    main.post(() -> ret.setComplete(result));
                }
            }
            catch (Exception e) {
                main.post(() -> ret.setComplete(e));
            }
        }).start();
        return ret;
    }
}
