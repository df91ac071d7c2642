/*
 * Each execute call gets its own thread named "adlib-http"; the handler fixed at construction
 * receives the result as a message, and without a handler the response is read and dropped. Only
 * GET is defined as a method.
 */
package com.rentanix.adlib.util;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one HTTP request on a background thread (ad reports and ad requests). When a handler is
 * given it receives what 2 with the response body as a String, or what 1 with the error.
 */
public class HttpRequestTask {

    public enum HttpMethod {
        GET
    }

    /**
     * Null when built with the no-argument constructor; results are then seen only in the error
     * log.
     */
    private final Handler handler;

    public HttpRequestTask() {
        this(null);
    }

    public HttpRequestTask(Handler handler) {
        this.handler = handler;
    }

    /** query, when not null, is appended to the url as its query string. */
    public void execute(final String url, final String query, final HttpMethod method) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object result;
                int what;
                try {
                    // Uses & when the url already has a query: "a?x=1" with "y=2" gives
                    // "a?x=1&y=2", and "a" gives "a?y=2"; query is appended as is, so it must
                    // already be encoded.
                    String target = (query == null) ? url : url + (url.contains("?") ? "&" : "?") + query;
                    HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
                    conn.setRequestMethod(method.name());
                    conn.setConnectTimeout(10000);
                    // 10 s for connecting and 10 s for each read.
                    conn.setReadTimeout(10000);
                    try {
                        int code = conn.getResponseCode();
                        // A status outside 2xx becomes an error before the body is read.
                        if (code / 100 != 2) throw new java.io.IOException("HTTP " + code + " " + target);
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                        in.close();
                        // The body is decoded as UTF-8 whatever charset the server names.
                        result = out.toString("UTF-8");
                        what = 2;
                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    LogUtil.getInstance().error(HttpRequestTask.class, e);
                    // The exception itself is the payload of what 1.
                    result = e;
                    what = 1;
                }
                // The message is delivered on the handler's looper, so handleMessage runs on that
                // thread, not on this worker.
                if (handler != null) handler.sendMessage(Message.obtain(handler, what, result));
            }
        }, "adlib-http").start();
    }
}
