/*
 * Holds one chat member's uid and carries it across a Parcel; DiagnoseModel keeps its members as a
 * typed list of these.
 */
package cn.drateria.edao.doctor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DiagnoseChatMemberModel implements Parcelable {
    private String uid;

    public String getUid() {
        return uid;
    }

    public DiagnoseChatMemberModel() {
    }

    /**
     * Reads the single string that writeToParcel writes.
     */
    protected DiagnoseChatMemberModel(Parcel in) {
        this.uid = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uid);
    }

    /**
     * DiagnoseModel passes this CREATOR to createTypedArrayList to rebuild its users list.
     */
    public static final Parcelable.Creator<DiagnoseChatMemberModel> CREATOR = new Parcelable.Creator<DiagnoseChatMemberModel>() {
        @Override
        public DiagnoseChatMemberModel createFromParcel(Parcel source) {
            return new DiagnoseChatMemberModel(source);
        }

        @Override
        public DiagnoseChatMemberModel[] newArray(int size) {
            return new DiagnoseChatMemberModel[size];
        }
    };
}
