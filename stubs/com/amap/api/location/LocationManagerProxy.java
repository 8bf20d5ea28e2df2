/* Stand-in for the outside location service com.amap.api.location (not served): written from this app's callers. */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Location requests served by Android's own LocationManager: a request (the app asks only for
 * "lbs") listens to the network and GPS providers. Each fix reaches the listener on the main thread as
 * an AMapLocation whose address is its coordinates ("latitude,longitude"): a plain stand-in, no geocoding.
 */
public class LocationManagerProxy {

    private final LocationManager locationManager;

    private final Map<AMapLocationListener, LocationListener> listeners =
            new HashMap<AMapLocationListener, LocationListener>();

    private LocationManagerProxy(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    public void requestLocationData(String provider, long minTime, float minDistance,
                                    final AMapLocationListener listener) {
        removeUpdates(listener);
        LocationListener forward = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(new AMapLocation(location, location.getLatitude() + "," + location.getLongitude()));
            }
        };
        listeners.put(listener, forward);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance,
                forward, Looper.getMainLooper());
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance,
                forward, Looper.getMainLooper());
    }

    public void removeUpdates(AMapLocationListener listener) {
        LocationListener forward = listeners.remove(listener);
        if (forward != null) {
            locationManager.removeUpdates(forward);
        }
    }
}
