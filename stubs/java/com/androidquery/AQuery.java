// Stand-in for AQuery's AQuery: a small working replacement of the members this app calls
// (asynchronous HTTP via HttpURLConnection with results delivered on the main thread).
package com.androidquery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs each ajax request on a four-thread daemon pool with HttpURLConnection, then posts the
 * parsed result and an AjaxStatus to the main Looper, counting each request in PENDING until its
 * callback has run.
 */
public class AQuery {
    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;
    public static final int METHOD_DELETE = 2;
    public static final int METHOD_PUT = 3;

    private static final int TIMEOUT_MS = 15000;
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "aquery-stub");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicInteger PENDING = new AtomicInteger();

    /**
     * The Context is ignored in this stub, unlike AQuery, which keeps it.
     */
    public AQuery(Context context) {
    }

    /** Requests queued whose callback has not yet run on the main thread. */
    public static int pendingCount() {
        return PENDING.get();
    }

    public <K> AQuery ajax(String url, Class<K> type, AjaxCallback<K> cb) {
        return ajax(cb.url(url).type(type));
    }

    public <K> AQuery ajax(String url, Map<String, ?> params, Class<K> type, AjaxCallback<K> cb) {
        return ajax(cb.url(url).type(type).params(params));
    }

    public <K> AQuery ajax(final AjaxCallback<K> cb) {
        PENDING.incrementAndGet();
        final Handler main = new Handler(Looper.getMainLooper());
        POOL.execute(() -> {
            int code;
            String body = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(cb.getUrl()).openConnection();
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                Map<String, ?> params = cb.getParams();
                int m = cb.getMethod() >= 0 ? cb.getMethod() : (params != null ? METHOD_POST : METHOD_GET);
                String verb = m == METHOD_POST ? "POST" : m == METHOD_PUT ? "PUT" : m == METHOD_DELETE ? "DELETE" : "GET";
                conn.setRequestMethod(verb);
                for (Map.Entry<String, String> h : cb.getHeaders().entrySet()) {
                    if (h.getKey() != null && h.getValue() != null) conn.setRequestProperty(h.getKey(), h.getValue());
                }
                if (m == METHOD_POST || m == METHOD_PUT) {
                    byte[] out = encode(params).getBytes(StandardCharsets.UTF_8);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    conn.setFixedLengthStreamingMode(out.length);
                    try (OutputStream os = conn.getOutputStream()) { os.write(out); }
                }
                code = conn.getResponseCode();
                InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                body = in == null ? "" : read(in);
                conn.disconnect();
            } catch (Exception e) {
                code = AjaxStatus.NETWORK_ERROR;
                body = String.valueOf(e.getMessage());
            }
            final int fCode = code;
            final String fBody = body;
            main.post(() -> {
                try {
                    boolean ok = fCode >= 200 && fCode < 300;
                    K result = ok ? parse(fBody, cb.getType()) : null;
                    cb.callback(cb.getUrl(), result, new AjaxStatus(fCode, ok ? null : fBody));
                } finally {
                    PENDING.decrementAndGet();
                }
            });
        });
        return this;
    }

    @SuppressWarnings("unchecked")
    private static <K> K parse(String body, Class<K> type) {
        try {
            // Only JSONObject and String are converted here, and any other type gives null, unlike
            // AQuery, which also converts types such as JSONArray, byte[] and Bitmap.
            if (type == JSONObject.class) return (K) new JSONObject(body);
            if (type == String.class) return (K) body;
        } catch (Exception ignored) {
        }
        return null;
    }

    private static String encode(Map<String, ?> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (params == null) return "";
        for (Map.Entry<String, ?> e : params.entrySet()) {
            if (e.getKey() == null) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
              .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue().toString(), "UTF-8"));
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream is = in) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) bos.write(buf, 0, n);
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
