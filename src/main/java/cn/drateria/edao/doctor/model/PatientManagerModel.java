/*
 * Holds one patient entry with several name sources, an avatar address, a status and description
 * texts, and passes it through a Parcel. getShowName picks the first non-empty name in a fixed
 * priority order, and filterName is the only field with a setter. The parcel constructor and
 * writeToParcel must keep the same sequence: four strings, the int status, then four more strings.
 */
package cn.drateria.edao.doctor.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class PatientManagerModel implements Parcelable {

    private String uid;
    private String nickname;

    /**
     * nickname and nickName are separate fields with separate parcel slots; getShowName prefers
     * nickname and falls back to nickName only when nickname is empty.
     */
    private String nickName;
    private String portrait;
    private int status;
    private String filterName;
    private String docDes;
    private String userDes;
    private String realName;

    public PatientManagerModel() {
    }

    protected PatientManagerModel(Parcel in) {
        uid = in.readString();
        nickname = in.readString();
        nickName = in.readString();
        portrait = in.readString();
        status = in.readInt();
        filterName = in.readString();
        docDes = in.readString();
        userDes = in.readString();
        realName = in.readString();

    }

    public static final Creator<PatientManagerModel> CREATOR = new Creator<PatientManagerModel>() {
        @Override
        public PatientManagerModel createFromParcel(Parcel in) {
            return new PatientManagerModel(in);
        }

        @Override
        public PatientManagerModel[] newArray(int size) {
            return new PatientManagerModel[size];
        }
    };

    /**
     * Priority is realName, then docDes, then nickname, then nickName, then the fixed anonymous
     * label; for example, realName null and docDes "VIP" returns "VIP" even when both nickname
     * fields are set.
     */
    public String  getShowName() {
        if(!TextUtils.isEmpty(realName))
            return realName;
        if(!TextUtils.isEmpty(docDes))
            return docDes;
        if(!TextUtils.isEmpty(nickname))
            return nickname;
        return TextUtils.isEmpty(nickName) ? "匿名用户":nickName;
    }

    public String getUid() {
        return uid;
    }


    public String getPortrait() {
        return portrait;
    }

    public int getStatus() {
        return status;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String getUserDes() {
        return userDes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(nickname);
        dest.writeString(nickName);
        dest.writeString(portrait);
        dest.writeInt(status);
        dest.writeString(this.filterName);
        dest.writeString(this.docDes);
        dest.writeString(this.userDes);
        dest.writeString(this.realName);
    }
}
