/*
 * Describes one group member (nickname, avatar address, role string, uuid) and passes it between
 * components as a Parcelable. getShowName gives the display name with a fixed fallback, and uuid
 * is the only field that can be changed after construction.
 */
package cn.drateria.edao.doctor.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class PatientGroupModel implements Parcelable {

    private String nickName;
    private String portrait;
    private String role;
    private String uuid;

    public PatientGroupModel() {
    }

    protected PatientGroupModel(Parcel in) {
        nickName = in.readString();
        portrait = in.readString();
        role = in.readString();
        uuid = in.readString();
    }

    public static final Creator<PatientGroupModel> CREATOR = new Creator<PatientGroupModel>() {
        @Override
        public PatientGroupModel createFromParcel(Parcel in) {
            return new PatientGroupModel(in);
        }

        @Override
        public PatientGroupModel[] newArray(int size) {
            return new PatientGroupModel[size];
        }
    };

    public String getShowName() {
        // TextUtils.isEmpty treats null and empty text alike, so a member whose nickName is null
        // or "" shows the fixed anonymous-user label instead.
        return TextUtils.isEmpty(nickName) ? "匿名用户" : nickName;
    }

    public String getPortrait() {
        return portrait;
    }

    public String getRole() {
        return role;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nickName);
        dest.writeString(portrait);
        dest.writeString(role);
        dest.writeString(uuid);
    }

    /**
     * role is kept as a plain string; nothing in this class converts it to, or checks it against,
     * these constants.
     */
    public enum Role{
        /**
         * 患者
         */
        patient,

        /**
         * 医生
         */
        doctor
    }


}
