// Stand-in for the xUtils 2 library class of the same name, written from the app's callers.
package com.lidroid.xutils.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Replies to GET requests sent with HttpUtils.send, kept by URL for 60 seconds, so a repeated GET
 * is answered without going to the server until the entry expires or clear() is called.
 */
public class HttpCache {

    private static final long EXPIRY_MS = 60 * 1000;

    private final Map<String, String> bodies = new HashMap<String, String>();
    private final Map<String, Long> times = new HashMap<String, Long>();

    public synchronized void clear() {
        bodies.clear();
        times.clear();
    }

    synchronized String get(String url) {
        Long time = times.get(url);
        if (time == null || System.currentTimeMillis() - time > EXPIRY_MS) {
            return null;
        }
        return bodies.get(url);
    }

    synchronized void put(String url, String body) {
        bodies.put(url, body);
        times.put(url, System.currentTimeMillis());
    }
}
