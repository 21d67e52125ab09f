package com.ixdelin.mobile.module.common.utils;

public class Constants {
    /** The default web address of an app, by its app id. */
    public static final String DOMAIN_FORMAT = "https://%s.ixdelin.com";
}
