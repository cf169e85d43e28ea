// Stand-in for the maker's async library, which may not be fetched: written from this app's calls.
package com.koushikdutta.async.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Charsets {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;
}
