/* Stand-in for the outside library com.android.volley.ext (not served): written from this app's callers. */
package com.android.volley.ext;

import java.util.HashMap;
import java.util.Map;

/** One request: its URL, form or query parameters and request headers. */
public class RequestInfo {

    public String url;

    public Map<String, String> params = new HashMap<String, String>();

    public Map<String, String> headers = new HashMap<String, String>();
}
