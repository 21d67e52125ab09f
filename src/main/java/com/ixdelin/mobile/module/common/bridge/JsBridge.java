/*
 * Exposes methods to page JavaScript and calls back into the page: a requestLocation call from the
 * page is forwarded to the BridgeCallback on the WebView's thread, and the host later pushes
 * results to the page's onLocation and onActivityResult functions.
 */
package com.ixdelin.mobile.module.common.bridge;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.amap.api.maps2d.model.LatLng;
import com.ixdelin.mobile.module.common.CommonModule;

public class JsBridge {

    private final BridgeCallback callback;
    private final WebView webView;

    public JsBridge(Fragment fragment, BridgeCallback callback, WebView webView) {
        this.callback = callback;
        this.webView = webView;
    }

    @JavascriptInterface
    public void requestLocation() {
        // JS calls arrive on a thread of the WebView's own
        webView.post(new Runnable() {
            @Override
            public void run() {
                callback.requestLocation();
            }
        });
    }

    /**
     * The location must already be stored in CommonModule and must not be null. For latitude 0.0
     * and longitude 114.25, the page receives onLocation(0.0,114.25).
     */
    public void notifyLocation() {
        LatLng location = CommonModule.getInstance().getLocation();
        webView.evaluateJavascript("onLocation(" + location.latitude + "," + location.longitude + ")", null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes only the two codes to the page. For example, a cancelled file chooser gives
        // onActivityResult(1001,0).
        webView.evaluateJavascript("onActivityResult(" + requestCode + "," + resultCode + ")", null);
    }
}
