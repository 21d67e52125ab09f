/*
 * Format for the app's web domain; String.format puts a subdomain name in place of %s.
 */
package com.ixdelin.mobile.module.common.utils;

public class Constants {
    public static final String DOMAIN_FORMAT = "https://%s.ixdelin.com";
}
