/*
 * Holds one process-wide Context and the last known map location, so other classes can reach them
 * without passing them around; both stay null until set, and CustomActivity sets the context in
 * onCreate before it adds its fragment.
 */
package com.ixdelin.mobile.module.common;

import android.content.Context;

import com.amap.api.maps2d.model.LatLng;

public class CommonModule {

    private static final CommonModule INSTANCE = new CommonModule();

    private Context context;
    private LatLng location;

    public static CommonModule getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }
}
