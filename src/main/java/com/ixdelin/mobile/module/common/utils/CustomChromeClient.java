/*
 * Connects the page's file inputs and geolocation prompts to the host. onShowFileChooser starts
 * the chooser through the fragment and keeps the page's callback. The fragment must then forward
 * its onActivityResult here, or the chooser never completes. Every geolocation prompt is granted.
 */
package com.ixdelin.mobile.module.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class CustomChromeClient extends WebChromeClient {

    private static final int REQUEST_FILE = 1001;

    private final Fragment fragment;
    /**
     * Holds at most one pending chooser; a second onShowFileChooser before a result arrives
     * replaces the stored callback.
     */
    private ValueCallback<Uri[]> filePathCallback;

    public CustomChromeClient(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        this.filePathCallback = filePathCallback;
        // Returning true tells the WebView that this client will answer filePathCallback.
        fragment.startActivityForResult(fileChooserParams.createIntent(), REQUEST_FILE);
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_FILE && filePathCallback != null) {
            // Only RESULT_OK with a data Uri gives a one-element array; a cancel or an empty
            // result sends null, which the WebView treats as no file picked. Clearing the field
            // afterwards stops a later result from answering the same callback twice.
            filePathCallback.onReceiveValue(resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{data.getData()} : null);
            filePathCallback = null;
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Allows every origin with retain false, so the permission is not remembered for later
        // prompts.
        callback.invoke(origin, true, false);
    }
}
