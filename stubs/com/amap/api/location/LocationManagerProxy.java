/* Stand-in for the outside location service com.amap.api.location (not served): written from this app's callers. */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Location requests served by Android's own LocationManager: "lbs" listens to the network and GPS
 * providers, any other name to that provider. Each fix reaches the listener on the main thread as
 * an AMapLocation whose address comes from the Geocoder (the coordinates when it has none).
 */
public class LocationManagerProxy {

    private final Context context;

    private final LocationManager locationManager;

    private final Map<AMapLocationListener, LocationListener> listeners =
            new HashMap<AMapLocationListener, LocationListener>();

    private LocationManagerProxy(Context context) {
        this.context = context;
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
                listener.onLocationChanged(new AMapLocation(location, addressOf(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                listener.onStatusChanged(provider, status, extras);
            }

            @Override
            public void onProviderEnabled(String provider) {
                listener.onProviderEnabled(provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                listener.onProviderDisabled(provider);
            }
        };
        listeners.put(listener, forward);
        if ("lbs".equals(provider)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance,
                    forward, Looper.getMainLooper());
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance,
                    forward, Looper.getMainLooper());
        } else {
            locationManager.requestLocationUpdates(provider, minTime, minDistance, forward, Looper.getMainLooper());
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        LocationListener forward = listeners.remove(listener);
        if (forward != null) {
            locationManager.removeUpdates(forward);
        }
    }

    private String addressOf(Location location) {
        if (Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                    return addresses.get(0).getAddressLine(0);
                }
            } catch (IOException e) {
                // no address service: fall back to the coordinates
            }
        }
        return location.getLatitude() + "," + location.getLongitude();
    }
}
