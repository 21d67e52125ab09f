// Stand-in for the AMap location SDK, the location device here: its fixes come from Android's
// LocationManager; with no provider on or no permission it answers a non-zero code and a text.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class AMapLocationClient {

    private final LocationManager manager;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (option.onceLocation) {
                manager.removeUpdates(this);
            }
            listener.onLocationChanged(new AMapLocation(location));
        }
    };

    public AMapLocationClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    /**
     * Only the GPS and network providers of Android's LocationManager are tried here, in that
     * order, unlike the AMap client, which computes its own fixes.
     */
    public void startLocation() {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.isProviderEnabled(provider)) {
                try {
                    manager.requestLocationUpdates(provider, 0, 0, fixListener, Looper.getMainLooper());
                } catch (SecurityException e) {
                    listener.onLocationChanged(new AMapLocation(13, "no location permission"));
                }
                return;
            }
        }
        listener.onLocationChanged(new AMapLocation(12, "no location provider is on"));
    }

    public void onDestroy() {
        manager.removeUpdates(fixListener);
    }
}
