/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.widget.dialog.shared;

/** What ShareDialog shares. */
public class ShareModel {

    private ShareType shareType;

    private String imageUrl;

    private String title;

    private String summary;

    private String targetUrl;

    private String wechatTargetUrl;

    public ShareType getShareType() {
        return shareType;
    }

    public void setShareType(ShareType shareType) {
        this.shareType = shareType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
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

    public String getWechatTargetUrl() {
        return wechatTargetUrl;
    }

    public void setWechatTargetUrl(String wechatTargetUrl) {
        this.wechatTargetUrl = wechatTargetUrl;
    }
}
