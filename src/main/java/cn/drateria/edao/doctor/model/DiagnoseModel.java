/*
 * Holds a diagnosis session and carries it across a Parcel, writing and reading its strings, its
 * version int and two typed lists in one fixed order. The member and message lists are rebuilt
 * with the CREATORs of DiagnoseChatMemberModel and DiagnoseMessageModel. Those classes must
 * therefore read back exactly what they write, or every field after the lists would shift.
 */
package cn.drateria.edao.doctor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DiagnoseModel implements Parcelable {

    /**
     * _id and version have no getters; they only travel through the Parcel.
     */
    private String _id;
    private String status;
    private String sessionid;
    private String sessionType;
    private String createTime;
    private int version;
    private String familyId;
    private ArrayList<DiagnoseChatMemberModel> users;
    private ArrayList<DiagnoseMessageModel> initMessage;
    private String foreman;
    private String consultationPorject;

    public String getStatus() {
        return status;
    }

    public String getSessionid() {
        return sessionid;
    }

    public String getSessionType() {
        return sessionType;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getFamilyId() {
        return familyId;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it are seen by this model.
     */
    public ArrayList<DiagnoseChatMemberModel> getUsers() {
        return users;
    }

    public ArrayList<DiagnoseMessageModel> getInitMessage() {
        return initMessage;
    }

    public String getForeman() {
        return foreman;
    }

    public String getConsultationPorject() {
        return consultationPorject;
    }

    public DiagnoseModel() {
    }

    protected DiagnoseModel(Parcel in) {
        this._id = in.readString();
        this.status = in.readString();
        this.sessionid = in.readString();
        this.sessionType = in.readString();
        this.createTime = in.readString();
        this.version = in.readInt();
        this.familyId = in.readString();
        // createTypedArrayList returns null when a null list was written, so users and initMessage
        // can be null after unparcelling.
        this.users = in.createTypedArrayList(DiagnoseChatMemberModel.CREATOR);
        this.initMessage = in.createTypedArrayList(DiagnoseMessageModel.CREATOR);
        this.foreman = in.readString();
        this.consultationPorject = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this._id);
        dest.writeString(this.status);
        dest.writeString(this.sessionid);
        dest.writeString(this.sessionType);
        dest.writeString(this.createTime);
        dest.writeInt(this.version);
        dest.writeString(this.familyId);
        // Each typed list is written as a count followed by its elements, so the reader must use
        // the same element types in the same positions.
        dest.writeTypedList(this.users);
        dest.writeTypedList(this.initMessage);
        dest.writeString(this.foreman);
        dest.writeString(this.consultationPorject);
    }

    public static final Creator<DiagnoseModel> CREATOR = new Creator<DiagnoseModel>() {
        @Override
        public DiagnoseModel createFromParcel(Parcel source) {
            return new DiagnoseModel(source);
        }

        @Override
        public DiagnoseModel[] newArray(int size) {
            return new DiagnoseModel[size];
        }
    };
}
