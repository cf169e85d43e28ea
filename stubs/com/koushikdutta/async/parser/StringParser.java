// Stand-in for the maker's async library, which may not be fetched: written from this app's calls.
package com.koushikdutta.async.parser;

import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.MultiFuture;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Reads all that a socket sends until it closes, as one string. */
public class StringParser {
    public Future<String> parse(AsyncSocket socket) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MultiFuture<String> ret = new MultiFuture<>();
        socket.setDataCallback(bb -> out.writeBytes(bb.getBytes(bb.remaining())));
        socket.setClosedCallback(ex -> {
            if (ex != null)
                ret.setComplete(ex);
            else
                ret.setComplete(new String(out.toByteArray(), StandardCharsets.UTF_8));
        });
        return ret;
    }
}
