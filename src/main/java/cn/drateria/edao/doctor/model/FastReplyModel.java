/*
 * Holds a quick-reply phrase's uuid and text, both settable after construction, and makes it a
 * Parcelable so it can be put in a Bundle or Intent.
 */
package cn.drateria.edao.doctor.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved quick-reply phrase.
 */
public class FastReplyModel implements Parcelable {

    private String uuid;
    private String content;

    public FastReplyModel() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Reads uuid then content, mirroring writeToParcel. Adding a field means adding it at the same
     * position in both methods.
     */
    protected FastReplyModel(Parcel in) {
        this.uuid = in.readString();
        this.content = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uuid);
        dest.writeString(this.content);
    }

    public static final Parcelable.Creator<FastReplyModel> CREATOR = new Parcelable.Creator<FastReplyModel>() {
        @Override
        public FastReplyModel createFromParcel(Parcel source) {
            return new FastReplyModel(source);
        }

        @Override
        public FastReplyModel[] newArray(int size) {
            return new FastReplyModel[size];
        }
    };
}
