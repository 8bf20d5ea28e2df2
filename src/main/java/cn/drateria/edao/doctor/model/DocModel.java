/*
 * Holds one article's uuid, title, url and image key, with setters for building it and Parcelable
 * support for passing it between components. writeToParcel and the Parcel constructor handle the
 * four strings in one fixed order. CREATOR is the entry point Android uses to rebuild an instance
 * or an array of them.
 */
package cn.drateria.edao.doctor.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An article the doctor published: title, page url and the file key of its image.
 */
public class DocModel implements Parcelable {

    private String uuid;
    private String title;
    private String url;
    private String img;

    public DocModel() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    /**
     * Reads uuid, title, url and img in exactly the order writeToParcel writes them; a null field
     * is written as null and read back as null.
     */
    protected DocModel(Parcel in) {
        this.uuid = in.readString();
        this.title = in.readString();
        this.url = in.readString();
        this.img = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uuid);
        dest.writeString(this.title);
        dest.writeString(this.url);
        dest.writeString(this.img);
    }

    public static final Parcelable.Creator<DocModel> CREATOR = new Parcelable.Creator<DocModel>() {
        @Override
        public DocModel createFromParcel(Parcel source) {
            return new DocModel(source);
        }

        @Override
        public DocModel[] newArray(int size) {
            return new DocModel[size];
        }
    };
}
