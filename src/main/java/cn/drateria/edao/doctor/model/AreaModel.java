/*
 * Carries an area's uuid and address and can travel through a Parcel.
 */
package cn.drateria.edao.doctor.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An area of the area picker.
 */
public class AreaModel implements Parcelable {

    private String uuid;
    private String address;

    public AreaModel() {
    }

    public String getUuid() {
        return uuid;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, uuid then address; the two methods
     * must change together.
     */
    protected AreaModel(Parcel in) {
        this.uuid = in.readString();
        this.address = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uuid);
        dest.writeString(this.address);
    }

    public static final Parcelable.Creator<AreaModel> CREATOR = new Parcelable.Creator<AreaModel>() {
        @Override
        public AreaModel createFromParcel(Parcel source) {
            return new AreaModel(source);
        }

        @Override
        public AreaModel[] newArray(int size) {
            // Used by Parcel to size arrays of areas.
            return new AreaModel[size];
        }
    };
}
