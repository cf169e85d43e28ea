// Stand-in for the maker's HTTP library, which may not be fetched: written from this app's calls.
package com.koushikdutta.ion;

import android.content.Context;

import com.koushikdutta.ion.builder.Builders;

public class Ion {
    /** Requests go through HttpURLConnection, which has neither Conscrypt nor SPDY: these settings change nothing. */
    public static class ConscryptMiddleware {
        public void enable(boolean enabled) {
        }
    }

    public static class SSLSocketMiddleware {
        public void setSpdyEnabled(boolean enabled) {
        }
    }

    public static class HttpClient {
        final SSLSocketMiddleware sslSocketMiddleware = new SSLSocketMiddleware();

        public SSLSocketMiddleware getSSLSocketMiddleware() {
            return sslSocketMiddleware;
        }
    }

    private static final Ion instance = new Ion();
    private final ConscryptMiddleware conscryptMiddleware = new ConscryptMiddleware();
    private final HttpClient httpClient = new HttpClient();

    public static Ion getDefault(Context context) {
        return instance;
    }

    public static Builders with(Context context) {
        return new Builders();
    }

    public ConscryptMiddleware getConscryptMiddleware() {
        return conscryptMiddleware;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }
}
