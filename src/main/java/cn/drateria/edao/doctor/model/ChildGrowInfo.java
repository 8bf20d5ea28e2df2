/*
 * Holds one child growth record, with its measurements and record time kept as strings, and
 * carries it across a Parcel. WeightCurveFragment reads the weight and record time from these
 * records.
 */
package cn.drateria.edao.doctor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChildGrowInfo implements Parcelable {
    /**
     * uuid has no getter; it only travels through the Parcel.
     */
    private String uuid;
    private String stature;

    public String getStature() {
        return stature;
    }

    public String getWeight() {
        return weight;
    }

    public String getHeadCircumference() {
        return headCircumference;
    }

    public String getChestMeasuremen() {
        return chestMeasuremen;
    }

    public String getRecordTime() {
        return recordTime;
    }

    /**
     * A null weight makes WeightCurveFragment skip the record; any other value is parsed there
     * with Float.valueOf.
     */
    private String weight;
    private String headCircumference;
    private String chestMeasuremen;
    private String recordTime;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uuid);
        dest.writeString(this.stature);
        dest.writeString(this.weight);
        dest.writeString(this.headCircumference);
        dest.writeString(this.chestMeasuremen);
        dest.writeString(this.recordTime);
    }

    public ChildGrowInfo() {
    }

    /**
     * Private, so other code gets instances from a Parcel only through CREATOR; it reads six
     * strings in write order.
     */
    private ChildGrowInfo(Parcel in) {
        this.uuid = in.readString();
        this.stature = in.readString();
        this.weight = in.readString();
        this.headCircumference = in.readString();
        this.chestMeasuremen = in.readString();
        this.recordTime = in.readString();
    }

    public static final Parcelable.Creator<ChildGrowInfo> CREATOR = new Parcelable.Creator<ChildGrowInfo>() {
        @Override
        public ChildGrowInfo createFromParcel(Parcel source) {
            return new ChildGrowInfo(source);
        }

        @Override
        public ChildGrowInfo[] newArray(int size) {
            return new ChildGrowInfo[size];
        }
    };
}
