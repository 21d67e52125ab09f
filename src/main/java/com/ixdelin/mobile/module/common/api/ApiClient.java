/*
 * Fetches a URL on a new background thread, reads the whole response body as one JSON object and
 * reports success or failure to the caller's callback on the main thread.
 */
package com.ixdelin.mobile.module.common.api;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class ApiClient {

    public interface Callback<T> {
        void onSuccess(T result);

        void onFail(Throwable t);
    }

    /**
     * Bound to the main looper, so callbacks may touch views; both outcomes are posted here rather
     * than run on the worker thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void get(final String url, final Callback<JSONObject> callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // The \A delimiter makes next() return the whole stream as a single token. An
                    // HTTP error status makes getInputStream throw, and an empty body makes next()
                    // throw; these, network errors and malformed JSON all reach onFail.
                    final JSONObject json = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8")
                            .useDelimiter("\\A").next());
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(json);
                        }
                    });
                } catch (final Exception e) {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFail(e);
                        }
                    });
                }
            }
        }.start();
    }
}
