/*
 * Holds a disease's uuid and name and carries them across a Parcel. The class declares no
 * accessors, and its own code sets the fields only in the Parcel constructor.
 */
package cn.drateria.edao.doctor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DiseaseModel implements Parcelable {
    private String uuid;
    private String name;
    public DiseaseModel() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uuid);
        dest.writeString(this.name);
    }

    /**
     * Reads uuid then name, the order writeToParcel writes them.
     */
    protected DiseaseModel(Parcel in) {
        this.uuid = in.readString();
        this.name = in.readString();
    }

    /**
     * Android uses this to rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<DiseaseModel> CREATOR = new Parcelable.Creator<DiseaseModel>() {
        @Override
        public DiseaseModel createFromParcel(Parcel source) {
            return new DiseaseModel(source);
        }

        @Override
        public DiseaseModel[] newArray(int size) {
            return new DiseaseModel[size];
        }
    };
}
