/*
 * Holds one reservation entry for a day, with the user's uid, nickname, avatar address, a
 * reservation time string and an int moment, and passes it between components as a Parcelable.
 * Read access is through getters only; the class declares no setters.
 */
package cn.drateria.edao.doctor.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * bespokeTime has no getter but still travels through the parcel. The read order must
 * match writeToParcel, with moment as the only int.
 */
public class ReservtionDayModel implements Parcelable {

    private String uid;
    private String nickname;
    private String portrait;
    private String bespokeTime;
    /**
     * moment is exposed through getMoment as a raw int; this class gives its values no meaning and
     * applies no range check.
     */
    private int moment;

    public ReservtionDayModel() {
    }

    protected ReservtionDayModel(Parcel in) {
        uid = in.readString();
        nickname = in.readString();
        portrait = in.readString();
        bespokeTime = in.readString();
        moment = in.readInt();
    }

    public static final Creator<ReservtionDayModel> CREATOR = new Creator<ReservtionDayModel>() {
        @Override
        public ReservtionDayModel createFromParcel(Parcel in) {
            return new ReservtionDayModel(in);
        }

        @Override
        public ReservtionDayModel[] newArray(int size) {
            return new ReservtionDayModel[size];
        }
    };

    public String getUid() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPortrait() {
        return portrait;
    }

    public int getMoment() {
        return moment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(nickname);
        dest.writeString(portrait);
        dest.writeString(bespokeTime);
        dest.writeInt(moment);
    }
}
