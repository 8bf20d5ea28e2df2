/* Stand-in for the outside library com.android.volley.ext (not served): written from this app's callers. */
package com.android.volley.ext.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images from URLs on a worker thread, keeps them in a small memory cache and shows them on
 * the main thread: on an ImageView as its image, on any other view as its background. A view that
 * was given a newer URL in the meantime (a recycled list row) keeps the newer one.
 */
public class BitmapTools {

    private static final int TIMEOUT_MS = 10000;

    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "BitmapTools");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** The URL each view shows last; read and written on the main thread only. */
    private static final Map<View, String> PENDING = new WeakHashMap<View, String>();

    private final Context context;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BitmapTools(Context context) {
        this.context = context;
    }

    public void display(View view, String url) {
        display(view, url, 0, 0);
    }

    public void display(View view, String url, int res) {
        display(view, url, res, res);
    }

    public void display(final View view, final String url, int loadingRes, final int errorRes) {
        PENDING.put(view, url);
        Bitmap cached = url == null ? null : CACHE.get(url);
        if (cached != null) {
            show(view, cached);
            return;
        }
        if (loadingRes != 0) {
            show(view, loadingRes);
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    // Unlike the real library, this stub passes each image URL through
                    // ServerUrl.rewrite first. When the edao.server property is set, an image
                    // whose host is an IP literal is fetched from that base URL instead.
                    bitmap = load(ServerUrl.rewrite(url));
                } catch (IOException e) {
                    // shown as the error image below
                }
                if (bitmap != null) {
                    CACHE.put(url, bitmap);
                }
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!equal(url, PENDING.get(view))) {
                            return;
                        }
                        PENDING.remove(view);
                        if (result != null) {
                            show(view, result);
                        } else if (errorRes != 0) {
                            show(view, errorRes);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap load(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                return null;
            }
            byte[] bytes = HttpTools.readAll(connection.getInputStream());
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } finally {
            connection.disconnect();
        }
    }

    private void show(View view, Bitmap bitmap) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
        } else {
            view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
        }
    }

    private static void show(View view, int res) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(res);
        } else {
            view.setBackgroundResource(res);
        }
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
