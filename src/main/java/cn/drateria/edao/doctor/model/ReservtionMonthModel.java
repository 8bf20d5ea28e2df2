/*
 * Holds one month-view reservation summary, a bespokeTime string and an int count, and passes it
 * through a Parcel. Only bespokeTime has a getter; count is written and read by the parcel pair
 * but not otherwise exposed.
 */
package cn.drateria.edao.doctor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ReservtionMonthModel implements Parcelable {

    private String bespokeTime;
    private int count;

    public ReservtionMonthModel() {
    }

    protected ReservtionMonthModel(Parcel in) {
        bespokeTime = in.readString();
        // Reads back the string, then the int, matching writeToParcel; swapping them would misread
        // both fields.
        count = in.readInt();
    }

    public static final Creator<ReservtionMonthModel> CREATOR = new Creator<ReservtionMonthModel>() {
        @Override
        public ReservtionMonthModel createFromParcel(Parcel in) {
            return new ReservtionMonthModel(in);
        }

        @Override
        public ReservtionMonthModel[] newArray(int size) {
            return new ReservtionMonthModel[size];
        }
    };

    public String getBespokeTime() {
        return bespokeTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bespokeTime);
        dest.writeInt(count);
    }
}
