/*
 * Holds one blood pressure reading, its record time, and display state that callers set: range
 * results for pressure and heart rate, a Date and a new-day flag. writeToParcel and the Parcel
 * constructor move every field in the same order. A null enum or a null Date is encoded as -1, and
 * the boolean is stored as one byte.
 */
package cn.drateria.edao.doctor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BloodPressureInfo implements Parcelable {
    /**
     * uuid has no getter; it only travels through the Parcel.
     */
    private String uuid;
    //舒张压
    private int dastolicPressure;
    //收缩压
    private int systolicBloodPressure;
    private int heartRate;
    private String recordTime;

    public int getDastolicPressure() {
        return dastolicPressure;
    }

    public int getSystolicBloodPressure() {
        return systolicBloodPressure;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public String getRecordTime() {
        return recordTime;
    }

    /**
     * Both range results reuse the glucose Target enum; callers set them, and nothing in this
     * class computes them.
     */
    private BloodGlucoseRecordInfo.Target PressureTarget;
    private BloodGlucoseRecordInfo.Target heartRateTarget;

    public BloodGlucoseRecordInfo.Target getPressureTarget() {
        return PressureTarget;
    }

    public void setPressureTarget(BloodGlucoseRecordInfo.Target pressureTarget) {
        PressureTarget = pressureTarget;
    }

    public BloodGlucoseRecordInfo.Target getHeartRateTarget() {
        return heartRateTarget;
    }

    public void setHeartRateTarget(BloodGlucoseRecordInfo.Target heartRateTarget) {
        this.heartRateTarget = heartRateTarget;
    }

    private Date time;

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public boolean isNewDay() {
        return isNewDay;
    }

    /**
     * The setter is named setIsNewDay to match the isNewDay field, unlike setNewDay in
     * BloodGlucoseRecordInfo.
     */
    public void setIsNewDay(boolean newDay) {
        isNewDay = newDay;
    }

    private boolean isNewDay;

    public BloodPressureInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uuid);
        dest.writeInt(this.dastolicPressure);
        dest.writeInt(this.systolicBloodPressure);
        dest.writeInt(this.heartRate);
        dest.writeString(this.recordTime);
        // Enums are written as their ordinal, so HIGH becomes 2 and null becomes -1; reordering
        // Target changes how any parcel written earlier is read back.
        dest.writeInt(this.PressureTarget == null ? -1 : this.PressureTarget.ordinal());
        dest.writeInt(this.heartRateTarget == null ? -1 : this.heartRateTarget.ordinal());
        dest.writeLong(this.time != null ? this.time.getTime() : -1);
        // true is written as 1 and false as 0, and the reader treats any nonzero byte as true.
        dest.writeByte(this.isNewDay ? (byte) 1 : (byte) 0);
    }

    protected BloodPressureInfo(Parcel in) {
        this.uuid = in.readString();
        this.dastolicPressure = in.readInt();
        this.systolicBloodPressure = in.readInt();
        this.heartRate = in.readInt();
        this.recordTime = in.readString();
        // Reads the fields back in write order; -1 restores null, any other int indexes
        // Target.values(), and an index out of range throws ArrayIndexOutOfBoundsException.
        int tmpPressureTarget = in.readInt();
        this.PressureTarget = tmpPressureTarget == -1 ? null : BloodGlucoseRecordInfo.Target.values()[tmpPressureTarget];
        int tmpHeartRateTarget = in.readInt();
        this.heartRateTarget = tmpHeartRateTarget == -1 ? null : BloodGlucoseRecordInfo.Target.values()[tmpHeartRateTarget];
        long tmpTime = in.readLong();
        this.time = tmpTime == -1 ? null : new Date(tmpTime);
        this.isNewDay = in.readByte() != 0;
    }

    public static final Parcelable.Creator<BloodPressureInfo> CREATOR = new Parcelable.Creator<BloodPressureInfo>() {
        @Override
        public BloodPressureInfo createFromParcel(Parcel source) {
            return new BloodPressureInfo(source);
        }

        @Override
        public BloodPressureInfo[] newArray(int size) {
            return new BloodPressureInfo[size];
        }
    };
}
