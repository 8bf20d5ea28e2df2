/*
 * Wraps a list of blood pressure readings and carries it across a Parcel. Only result is
 * parcelled; state inherited from ParentsRecod is neither written nor restored.
 */
package cn.drateria.edao.doctor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BloodPressureRecordModel extends ParentsRecod implements Parcelable {

    private List<BloodPressureInfo> result;

    public List<BloodPressureInfo> getResult() {
        return result;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList writes each element together with its type, and the reading side resolves
        // those types with BloodPressureInfo's class loader.
        dest.writeList(this.result);
    }

    public BloodPressureRecordModel() {
    }

    protected BloodPressureRecordModel(Parcel in) {
        // The list is created before readList fills it, so a rebuilt model always has a non-null
        // result.
        this.result = new ArrayList<BloodPressureInfo>();
        in.readList(this.result, BloodPressureInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<BloodPressureRecordModel> CREATOR = new Parcelable.Creator<BloodPressureRecordModel>() {
        @Override
        public BloodPressureRecordModel createFromParcel(Parcel source) {
            return new BloodPressureRecordModel(source);
        }

        @Override
        public BloodPressureRecordModel[] newArray(int size) {
            return new BloodPressureRecordModel[size];
        }
    };
}
