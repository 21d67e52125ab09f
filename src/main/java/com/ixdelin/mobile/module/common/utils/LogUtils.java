/*
 * Writes a debug log line under one fixed tag, or shows a short toast.
 */
package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class LogUtils {

    private static final String TAG = "ixdelin";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * Toast.makeText needs a thread with a Looper, normally the main thread.
     */
    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
