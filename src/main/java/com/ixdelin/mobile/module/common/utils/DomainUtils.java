package com.ixdelin.mobile.module.common.utils;

import android.content.Context;

public class DomainUtils {

    public static final String KEY_DOMAIN = "domain";

    public static void saveDomain(Context context, String domain) {
        PreferenceUtils.putString(context, "", KEY_DOMAIN, domain);
    }
}
