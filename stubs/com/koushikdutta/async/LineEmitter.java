// Stand-in for the maker's async library, which may not be fetched: written from this app's calls.
package com.koushikdutta.async;

import com.koushikdutta.async.callback.DataCallback;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/** Splits what a socket reads into lines, which may span several reads. */
public class LineEmitter implements DataCallback {
    public interface StringCallback {
        void onStringAvailable(String s);
    }

    private final Charset charset;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private StringCallback callback;

    public LineEmitter(Charset charset) {
        this.charset = charset;
    }

    public void setLineCallback(StringCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onDataAvailable(ByteBufferList bb) {
        for (byte b : bb.getBytes(bb.remaining())) {
            if (b != '\n') {
                line.write(b);
                continue;
            }
            String s = new String(line.toByteArray(), charset);
            line.reset();
            callback.onStringAvailable(s);
        }
    }
}
