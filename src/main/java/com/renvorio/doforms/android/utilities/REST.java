package com.renvorio.doforms.android.utilities;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Plain GET requests to the app's servers. */
public class REST {

    private static final String TAG = "REST";
    /**
     * In milliseconds: 60 s for connecting and 60 s for each read, not a limit on the whole
     * request.
     */
    static final int TIMEOUT = 60000;

    /** Told why a request gave no answer. Called on the requesting thread. */
    public interface ConnectionListener {
        /** The server answered with code (not 200) and message. */
        void onFail(String message, int code, String url);

        void onException(Exception e);
    }

    /** The body of a 200 answer as UTF-8 text; null otherwise (the listener, if any, says why). */
    public static String openGetConnection(String url, ConnectionListener listener) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setUseCaches(false);
            // This sends the request. An unreachable host or a timeout throws here and goes to the
            // catch.
            int code = conn.getResponseCode();
            // Only 200 counts as an answer. Any other code, 204 included, goes to onFail.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "openGetConnection " + url + " -> " + code);
                if (listener != null) {
                    listener.onFail(conn.getResponseMessage(), code, url);
                }
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "openGetConnection " + url + ": " + e);
            if (listener != null) {
                listener.onException(e);
            }
            return null;
        } finally {
            // Runs on every path, after any listener call.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
