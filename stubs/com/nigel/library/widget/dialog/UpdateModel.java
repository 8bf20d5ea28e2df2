/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.widget.dialog;

/**
 * The update file (read with Gson): {"versionCode": int, "versionName": "1.2", "content": "what is new"}.
 */
public class UpdateModel {

    private int versionCode;

    private String versionName;

    private String content;

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getContent() {
        return content;
    }
}
