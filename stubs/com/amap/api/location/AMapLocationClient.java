// Stand-in for the AMap location SDK, which stands for the location device here: it takes its fixes
// from Android's LocationManager and answers with a non-zero code when it can get none.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class AMapLocationClient {

    public static final int ERROR_NO_PROVIDER = 12;
    public static final int ERROR_NO_PERMISSION = 13;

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

    public void startLocation() {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.isProviderEnabled(provider)) {
                try {
                    manager.requestLocationUpdates(provider, 0, 0, fixListener, Looper.getMainLooper());
                } catch (SecurityException e) {
                    listener.onLocationChanged(new AMapLocation(ERROR_NO_PERMISSION, "no location permission"));
                }
                return;
            }
        }
        listener.onLocationChanged(new AMapLocation(ERROR_NO_PROVIDER, "no location provider is on"));
    }
}
