/* Stand-in for the outside library com.android.volley.ext (not served): written from this app's callers. */
package com.android.volley.ext.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * String requests over HttpURLConnection on a worker thread. onStart runs on the caller's thread
 * before the request is sent; onResult (2xx body, UTF-8 as the server writes it) or onError, then
 * onFinish, run on the main thread. POST bodies are form-encoded UTF-8, GET parameters go into the
 * query; null values are dropped.
 */
public class HttpTools {

    private static final int TIMEOUT_MS = 10000;

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "HttpTools");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HttpTools(Context context) {
    }

    public void get(RequestInfo requestInfo, HttpCallback callback) {
        get(requestInfo.url, requestInfo.params, requestInfo.headers, callback);
    }

    public void get(String url, Map<String, String> params, HttpCallback callback) {
        get(url, params, null, callback);
    }

    public void post(RequestInfo requestInfo, HttpCallback callback) {
        send("POST", requestInfo.url, encode(requestInfo.params), requestInfo.headers, callback);
    }

    private void get(String url, Map<String, String> params, Map<String, String> headers, HttpCallback callback) {
        String query = encode(params);
        if (!query.isEmpty()) {
            url = url + (url.contains("?") ? "&" : "?") + query;
        }
        send("GET", url, "", headers, callback);
    }

    private void send(final String method, final String url, final String body,
                      final Map<String, String> headers, final HttpCallback callback) {
        callback.onStart();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String result = null;
                Exception error = null;
                try {
                    // Unlike the real library, this stub passes each request URL through
                    // ServerUrl.rewrite before sending it. When the edao.server property is set, a
                    // request to an IP-literal host goes to that base URL instead, keeping its
                    // path and query.
                    result = execute(method, ServerUrl.rewrite(url), body, headers);
                } catch (Exception e) {
                    error = e;
                }
                final String finalResult = result;
                final Exception finalError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError == null) {
                            callback.onResult(finalResult);
                        } else {
                            callback.onError(finalError);
                        }
                        callback.onFinish();
                    }
                });
            }
        });
    }

    private static String execute(String method, String url, String body, Map<String, String> headers)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            if (!body.isEmpty()) {
                byte[] bytes = body.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            return new String(readAll(connection.getInputStream()), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() == null) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
