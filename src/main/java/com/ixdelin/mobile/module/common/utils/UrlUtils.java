package com.ixdelin.mobile.module.common.utils;

public class UrlUtils {

    // "host:port/..." has no scheme
    public static String normalize(String url) {
        return url.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*:(?!\\d).*") ? url : "http://" + url;
    }
}
