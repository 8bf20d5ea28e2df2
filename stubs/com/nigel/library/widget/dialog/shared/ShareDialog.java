/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.widget.dialog.shared;

import android.app.Activity;
import android.content.Intent;

/**
 * Plain stand-in for the share panel (which wrapped the QQ and WeChat SDKs): it hands the title,
 * summary and link as text to Android's own share chooser (ACTION_SEND, text/plain). Without those
 * SDKs the app ids have no use.
 */
public class ShareDialog {

    private final Activity activity;

    private ShareModel shareModel;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void setShareId(String qqAppId, String wechatAppId) {
        // no QQ or WeChat SDK here: Android's chooser needs no app id
    }

    public void setShareModel(ShareModel shareModel) {
        this.shareModel = shareModel;
    }

    public void buildDialog() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, shareModel.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT,
                shareModel.getTitle() + "\n" + shareModel.getSummary() + "\n" + shareModel.getTargetUrl());
        activity.startActivity(Intent.createChooser(intent, "分享到"));
    }
}
