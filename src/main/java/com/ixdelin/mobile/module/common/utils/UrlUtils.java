package com.ixdelin.mobile.module.common.utils;

public class UrlUtils {

    /**
     * Gives an address with no scheme http://; "host:port/..." counts as one with no scheme.
     */
    public static String normalize(String url) {
        return url.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*:(?!\\d).*") ? url : "http://" + url;
    }
}
