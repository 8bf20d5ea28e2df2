/*
 * Holds a user's nickname, portrait and three int counters, and carries them across a Parcel.
 * Subclasses can reach the protected fields and the protected Parcel constructor.
 */
package cn.drateria.edao.doctor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseUserModel implements Parcelable {

    /**
     * Fields are protected so subclasses can fill them; from outside, appraiseCount and low can
     * only be read, while nickName, portrait and offlineMax also have setters.
     */
    protected String nickName;
    protected String portrait;
    protected int appraiseCount;
    protected int low;
    protected int offlineMax;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public int getAppraiseCount() {
        return appraiseCount;
    }

    public int getLow() {
        return low;
    }

    public int getOfflineMax() {
        return offlineMax;
    }

    public void setOfflineMax(int offlineMax) {
        this.offlineMax = offlineMax;
    }


    public BaseUserModel() {
    }

    /**
     * Field order must match writeToParcel: two strings, then three ints.
     */
    protected BaseUserModel(Parcel in) {
        this.nickName = in.readString();
        this.portrait = in.readString();
        this.appraiseCount = in.readInt();
        this.low = in.readInt();
        this.offlineMax = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.nickName);
        dest.writeString(this.portrait);
        dest.writeInt(this.appraiseCount);
        dest.writeInt(this.low);
        dest.writeInt(this.offlineMax);
    }

    /**
     * This CREATOR always builds a plain BaseUserModel, so a subclass that adds fields needs a
     * CREATOR of its own.
     */
    public static final Parcelable.Creator<BaseUserModel> CREATOR = new Parcelable.Creator<BaseUserModel>() {
        @Override
        public BaseUserModel createFromParcel(Parcel source) {
            return new BaseUserModel(source);
        }

        @Override
        public BaseUserModel[] newArray(int size) {
            return new BaseUserModel[size];
        }
    };
}
