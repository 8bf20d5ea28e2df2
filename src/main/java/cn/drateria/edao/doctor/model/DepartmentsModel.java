/*
 * Holds a department's uuid and name and carries them between Android components as a Parcelable.
 * writeToParcel writes the two strings, and the Parcel constructor, reached through CREATOR, reads
 * them back in the same order.
 */
package cn.drateria.edao.doctor.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A hospital department; a top-level one has sub-departments fetched by its uuid.
 */
public class DepartmentsModel implements Parcelable {

    private String uuid;
    private String name;

    public DepartmentsModel() {
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads uuid then name. The order must match writeToParcel, or the two fields come back
     * swapped.
     */
    protected DepartmentsModel(Parcel in) {
        this.uuid = in.readString();
        this.name = in.readString();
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

    public static final Parcelable.Creator<DepartmentsModel> CREATOR = new Parcelable.Creator<DepartmentsModel>() {
        @Override
        public DepartmentsModel createFromParcel(Parcel source) {
            return new DepartmentsModel(source);
        }

        @Override
        public DepartmentsModel[] newArray(int size) {
            return new DepartmentsModel[size];
        }
    };
}
