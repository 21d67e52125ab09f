package com.ixdelin.mobile.module.common.utils;

import android.content.Context;

/**
 * The signed-in user, as the app's sign-in keeps it in the preference file "user"; null when nobody is signed in.
 */
public class UserManager {

    public static final String PREFERENCES = "user";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_SESSION_TOKEN = "session_token";

    private static final UserManager INSTANCE = new UserManager();

    public static UserManager getInstance() {
        return INSTANCE;
    }

    public String getUserId(Context context) {
        return PreferenceUtils.getString(context, PREFERENCES, KEY_USER_ID, null);
    }

    public String getSessionToken(Context context) {
        return PreferenceUtils.getString(context, PREFERENCES, KEY_SESSION_TOKEN, null);
    }
}
