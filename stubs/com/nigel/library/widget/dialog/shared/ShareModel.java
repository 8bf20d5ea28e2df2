/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.widget.dialog.shared;

/** What ShareDialog shares: title, summary and link (the other settings have no use without the share SDKs). */
public class ShareModel {

    private String title;

    private String summary;

    private String targetUrl;

    public void setShareType(ShareType shareType) {
    }

    public void setImageUrl(String imageUrl) {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setWechatTargetUrl(String wechatTargetUrl) {
    }
}
