/*
 * Holds seven int counters and two boolean flags and passes them between Android components as a
 * Parcelable. Values move through the parcel constructor and writeToParcel, which must list the
 * fields in the same order. The class declares no accessors of its own.
 */
package cn.drateria.edao.doctor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ParentsRecod implements Parcelable {

    private int count;
    private int nonce;
    private int nonceNum;
    private int max;
    private int num;
    private int top;
    private int end;
    private boolean up;
    private boolean next;

    public ParentsRecod() {
    }

    protected ParentsRecod(Parcel in) {
        count = in.readInt();
        nonce = in.readInt();
        nonceNum = in.readInt();
        max = in.readInt();
        num = in.readInt();
        top = in.readInt();
        end = in.readInt();
        // A boolean here has no native parcel form, so each flag travels as one byte:
        // writeToParcel writes 1 for true and 0 for false, and any nonzero byte reads back as
        // true.
        up = in.readByte() != 0;
        next = in.readByte() != 0;
    }

    public static final Creator<ParentsRecod> CREATOR = new Creator<ParentsRecod>() {
        @Override
        public ParentsRecod createFromParcel(Parcel in) {
            return new ParentsRecod(in);
        }

        @Override
        public ParentsRecod[] newArray(int size) {
            return new ParentsRecod[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(count);
        dest.writeInt(nonce);
        dest.writeInt(nonceNum);
        dest.writeInt(max);
        dest.writeInt(num);
        dest.writeInt(top);
        dest.writeInt(end);
        dest.writeByte((byte) (up ? 1 : 0));
        dest.writeByte((byte) (next ? 1 : 0));
    }
}
