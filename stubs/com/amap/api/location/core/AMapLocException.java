/* Stand-in for the outside location service com.amap.api.location (not served): written from this app's callers. */
package com.amap.api.location.core;

/** The error state of a location fix; error code 0 means the fix is good. */
public class AMapLocException extends Exception {

    private final int errorCode;

    public AMapLocException(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
