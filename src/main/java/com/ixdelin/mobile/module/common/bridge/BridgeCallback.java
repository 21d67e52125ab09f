/*
 * Lets JsBridge hand a page's location request to the hosting screen.
 */
package com.ixdelin.mobile.module.common.bridge;

public interface BridgeCallback {
    void requestLocation();
}
