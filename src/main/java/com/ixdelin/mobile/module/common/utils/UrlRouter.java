/*
 * Decides whether a URL the WebView is about to open stays in the WebView or goes to another app,
 * and for the second case starts a system VIEW intent.
 */
package com.ixdelin.mobile.module.common.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class UrlRouter {

    private static final List<String> WEB_SCHEMES = Arrays.asList("http", "https", "file", "about", "data", "javascript");

    /**
     * Returns true when the URL was taken away from the WebView. For example, tel:123 has a
     * non-web scheme, so a VIEW intent is started and true is returned; if no app can open it, the
     * failure is only logged. A URL with no scheme or with a web scheme returns false.
     */
    public static boolean route(Context context, String url, boolean hasAfterLoginUrl) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || WEB_SCHEMES.contains(scheme.toLowerCase())) {
            return false;
        }
        try {
            // NEW_TASK lets the intent start from a context that is not an activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            LogUtils.log("nothing opens " + url);
        }
        return true;
    }
}
