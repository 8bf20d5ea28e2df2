/* Stand-in for the outside library com.android.volley.ext (not served): written from this app's callers. */
package com.android.volley.ext;

/**
 * Callbacks of one request, all on the main thread: onStart (before the request is sent),
 * then onResult or onError, then onFinish. onLoading and onCancelled are never fired here.
 */
public interface HttpCallback {

    void onStart();

    void onResult(String result);

    void onError(Exception e);

    void onFinish();

    void onCancelled();

    void onLoading(long total, long current);
}
