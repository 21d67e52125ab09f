/*
 * Reads, writes and removes string values in either the default preferences or a named private
 * file; the name given on each call chooses the store.
 */
package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

// the name "" stands for the app's default preferences
public class PreferenceUtils {

    private static SharedPreferences preferences(Context context, String name) {
        // TextUtils.isEmpty is true for null too, so a null name also selects the default
        // preferences.
        return TextUtils.isEmpty(name) ? PreferenceManager.getDefaultSharedPreferences(context)
                : context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String name, String key, String defValue) {
        return preferences(context, name).getString(key, defValue);
    }

    public static void putString(Context context, String name, String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so an immediate
        // getString sees the new value even before the write finishes.
        preferences(context, name).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String name, String key) {
        preferences(context, name).edit().remove(key).apply();
    }
}
