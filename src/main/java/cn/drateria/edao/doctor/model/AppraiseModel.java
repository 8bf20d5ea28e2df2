/*
 * Holds one appraisal entry as read-only strings plus an int count, and carries it across a
 * Parcel. The Parcel constructor reads the fields in the order writeToParcel writes them, and
 * CREATOR builds instances through that constructor.
 */
package cn.drateria.edao.doctor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AppraiseModel implements Parcelable {

    /**
     * uid has no getter; it only travels through the Parcel.
     */
    private String uid;
    private String nickname;
    private String portrait;
    private String comment;
    private int num;
    private String createTime;


    public String getNickname() {
        return nickname;
    }

    public String getPortrait() {
        return portrait;
    }

    public String getComment() {
        return comment;
    }

    public int getNum() {
        return num;
    }

    public String getCreateTime() {
        return createTime;
    }

    public AppraiseModel() {
    }

    /**
     * Reads the strings and the int in the same order writeToParcel writes them; changing the
     * order on only one side shifts every later field.
     */
    protected AppraiseModel(Parcel in) {
        this.uid = in.readString();
        this.nickname = in.readString();
        this.portrait = in.readString();
        this.comment = in.readString();
        this.num = in.readInt();
        this.createTime = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uid);
        dest.writeString(this.nickname);
        dest.writeString(this.portrait);
        dest.writeString(this.comment);
        dest.writeInt(this.num);
        dest.writeString(this.createTime);
    }

    /**
     * Android uses this to rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<AppraiseModel> CREATOR = new Parcelable.Creator<AppraiseModel>() {
        @Override
        public AppraiseModel createFromParcel(Parcel source) {
            return new AppraiseModel(source);
        }

        @Override
        public AppraiseModel[] newArray(int size) {
            return new AppraiseModel[size];
        }
    };
}
