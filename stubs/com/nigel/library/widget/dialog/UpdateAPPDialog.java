/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.widget.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The "new version" dialog. Confirming downloads the APK to the given file (with a progress
 * dialog) and opens the package installer on it; declining, or a failed download, calls
 * UpdateCallback.cancel.
 */
public class UpdateAPPDialog {

    public interface UpdateCallback {
        void cancel(UpdateModel updateModel);
    }

    private final Activity activity;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private UpdateCallback updateCallback;

    public UpdateAPPDialog(Activity activity) {
        this.activity = activity;
    }

    public void setUpdateCallback(UpdateCallback updateCallback) {
        this.updateCallback = updateCallback;
    }

    public void buildDialog(final UpdateModel model, final String apkUrl, final String apkSaveFilePath) {
        String title = "发现新版本";
        if (!TextUtils.isEmpty(model.getVersionName())) {
            title += " " + model.getVersionName();
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(TextUtils.isEmpty(model.getContent()) ? "是否立即更新？" : model.getContent())
                .setCancelable(false)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(model, apkUrl, new File(apkSaveFilePath));
                    }
                })
                .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel(model);
                    }
                })
                .show();
    }

    private void cancel(UpdateModel model) {
        if (updateCallback != null) {
            updateCallback.cancel(model);
        }
    }

    private void download(final UpdateModel model, final String apkUrl, final File file) {
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setTitle("正在下载");
        progress.setMax(100);
        progress.setCancelable(false);
        progress.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    save(apkUrl, file, progress);
                    ok = true;
                } catch (IOException e) {
                    LogUtil.error("UpdateAPPDialog", e.getMessage());
                    ok = false;
                }
                final boolean done = ok;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        if (done) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        } else {
                            ToolsUtil.makeToast(activity, "下载失败");
                            cancel(model);
                        }
                    }
                });
            }
        }).start();
    }

    private void save(String apkUrl, File file, final ProgressDialog progress) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(apkUrl).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + apkUrl);
            }
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long read = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    read += n;
                    if (total > 0) {
                        final int percent = (int) (read * 100 / total);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progress.setProgress(percent);
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
