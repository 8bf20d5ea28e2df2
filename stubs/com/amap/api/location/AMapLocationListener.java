/* Stand-in for the outside location service com.amap.api.location (not served): written from this app's callers. */
package com.amap.api.location;

import android.location.LocationListener;

/** Receives the fixes requested through LocationManagerProxy. */
public interface AMapLocationListener extends LocationListener {

    void onLocationChanged(AMapLocation location);
}
