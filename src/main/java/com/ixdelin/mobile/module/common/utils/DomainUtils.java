/*
 * Saves a domain under the key "domain" in the app's default preferences, where the test reads it
 * back.
 */
package com.ixdelin.mobile.module.common.utils;

import android.content.Context;

public class DomainUtils {

    public static void saveDomain(Context context, String domain) {
        PreferenceUtils.putString(context, "", "domain", domain);
    }
}
