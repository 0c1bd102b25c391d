// Stand-in for the shipping service's Java client: settings, and the JSON POST that the model classes' create() use.
// API_BASE is the shipping server's address; the hosts file of the test/start JVM maps shippo.example to this machine.
package com.shippo;

import android.util.Log;

import com.shippo.serialization.GsonFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public abstract class Shippo {
    public static final String API_BASE = "https://shippo.example";
    public static volatile String apiKey;
    public static volatile boolean DEBUG;

    public static void setApiKey(String key) {
        apiKey = key;
    }

    public static void setDEBUG(boolean debug) {
        DEBUG = debug;
    }

    /** Posts params as JSON to API_BASE + path and reads the reply as the given type; an error status throws. */
    public static <T> T post(String path, Map<String, Object> params, Class<T> type) throws IOException {
        String body = GsonFactory.getGson(type).toJson(params);
        HttpURLConnection conn = (HttpURLConnection) new URL(API_BASE + path).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Authorization", "ShippoToken " + apiKey);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            String reply = read(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            if (DEBUG) Log.d("Shippo", "POST " + path + " " + body + " -> " + code + " " + reply);
            if (code >= 400) throw new IOException("Shipping server answered " + code + ": " + reply);
            return GsonFactory.getGson(type).fromJson(reply, type);
        } finally {
            conn.disconnect();
        }
    }

    /** The "text" of each message in a list of messages, one per line. */
    public static String messagesText(Object messages) {
        if (!(messages instanceof List)) return messages == null ? null : messages.toString();
        StringBuilder sb = new StringBuilder();
        for (Object m : (List<?>) messages) {
            Object text = m instanceof Map ? ((Map<?, ?>) m).get("text") : m;
            if (sb.length() > 0) sb.append('\n');
            sb.append(text);
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0;) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
