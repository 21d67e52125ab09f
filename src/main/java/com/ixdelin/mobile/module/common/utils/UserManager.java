/*
 * Reads the signed-in user's id and session token from the private "user" preferences; each is
 * null when nothing is stored.
 */
package com.ixdelin.mobile.module.common.utils;

import android.content.Context;

// the signed-in user, as the app's sign-in keeps it
public class UserManager {

    private static final UserManager INSTANCE = new UserManager();

    public static UserManager getInstance() {
        return INSTANCE;
    }

    public String getUserId(Context context) {
        return PreferenceUtils.getString(context, "user", "user_id", null);
    }

    public String getSessionToken(Context context) {
        return PreferenceUtils.getString(context, "user", "session_token", null);
    }
}
