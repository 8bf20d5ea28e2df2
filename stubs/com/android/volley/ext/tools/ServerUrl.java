/* Stand-in for the outside library com.android.volley.ext (not served): written from this app's callers. */
package com.android.volley.ext.tools;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The one setting shared by HttpTools and BitmapTools: when the system property
 * "edao.server" holds a base URL (e.g. https://127.0.0.1:3000), a URL whose host is an
 * IP literal is sent to that base instead, path and query kept. Host names are left alone.
 */
final class ServerUrl {

    static final String PROPERTY = "edao.server";

    private ServerUrl() {
    }

    static String rewrite(String url) {
        String base = System.getProperty(PROPERTY);
        if (base == null || base.isEmpty() || url == null) {
            return url;
        }
        URL parsed;
        try {
            parsed = new URL(url);
        } catch (MalformedURLException e) {
            return url;
        }
        String host = parsed.getHost();
        boolean ipLiteral = host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || host.startsWith("[");
        if (!ipLiteral) {
            return url;
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String file = parsed.getFile();
        return base + (file.isEmpty() ? "/" : file);
    }
}
