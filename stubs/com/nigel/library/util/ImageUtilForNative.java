/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads local images (files and assets) on a worker thread and shows them on the main thread: on an
 * ImageView as its image, on any other view as its background. The int of the constructor is the
 * down-sampling factor; without it the image is sampled down to about the screen width. A view that
 * was given a newer image meanwhile (a recycled list row) keeps the newer one.
 */
public class ImageUtilForNative {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ImageUtilForNative");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** The image each view shows last; used on the main thread only. */
    private static final Map<View, String> PENDING = new WeakHashMap<View, String>();

    private final Context context;

    private final int sampleSize;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageUtilForNative(Context context) {
        this(context, 0);
    }

    public ImageUtilForNative(Context context, int sampleSize) {
        this.context = context;
        this.sampleSize = sampleSize;
    }

    public void displayFromPath(ImageView imageView, final String path) {
        load(imageView, "file:" + path, new Source() {
            @Override
            public InputStream open() throws IOException {
                return new FileInputStream(path);
            }
        });
    }

    public void displayFromAssets(View view, final String assetName) {
        load(view, "assets:" + assetName, new Source() {
            @Override
            public InputStream open() throws IOException {
                return context.getAssets().open(assetName);
            }
        });
    }

    private interface Source {
        InputStream open() throws IOException;
    }

    private void load(final View view, final String key, final Source source) {
        PENDING.put(view, key);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(source);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!key.equals(PENDING.get(view))) {
                            return;
                        }
                        PENDING.remove(view);
                        if (bitmap == null) {
                            LogUtil.error("ImageUtilForNative", "cannot read " + key);
                        } else if (view instanceof ImageView) {
                            ((ImageView) view).setImageBitmap(bitmap);
                        } else {
                            view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
                        }
                    }
                });
            }
        });
    }

    private Bitmap decode(Source source) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            if (sampleSize <= 0) {
                options.inJustDecodeBounds = true;
                decodeStream(source, options);
                int width = context.getResources().getDisplayMetrics().widthPixels;
                options.inSampleSize = 1;
                while (options.outWidth / (options.inSampleSize * 2) >= width) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
            }
            return decodeStream(source, options);
        } catch (IOException e) {
            return null;
        }
    }

    private static Bitmap decodeStream(Source source, BitmapFactory.Options options) throws IOException {
        InputStream in = source.open();
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
