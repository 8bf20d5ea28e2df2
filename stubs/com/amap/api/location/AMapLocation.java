/* Stand-in for the outside location service com.amap.api.location (not served): written from this app's callers. */
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

/** A fix from Android's LocationManager with its address text and an ok error state. */
public class AMapLocation extends Location {

    private final String address;

    private final AMapLocException exception = new AMapLocException(0);

    public AMapLocation(Location location, String address) {
        super(location);
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public AMapLocException getAMapException() {
        return exception;
    }
}
