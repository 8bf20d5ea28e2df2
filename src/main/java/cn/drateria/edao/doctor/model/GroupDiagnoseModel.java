/*
 * Carries one consultation record (uuid, familyId, portrait address, time text, integer status and
 * reminder content) between Android components as a Parcelable. The parcel constructor and
 * writeToParcel form a pair that must stay in step: four strings, then the int status, then
 * content. The class itself exposes no accessors.
 */
package cn.drateria.edao.doctor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupDiagnoseModel implements Parcelable {
    /**
     * uuid : 部分会诊id
     * familyId : 家族id
     * portrait : 用户头像地址
     * status : 会诊状态
     * content : 提醒内容
     */

    private String uuid;
    private String familyId;
    private String portrait;
    private String time;
    private int status;
    private String content;

    public GroupDiagnoseModel() {
    }

    protected GroupDiagnoseModel(Parcel in) {
        uuid = in.readString();
        familyId = in.readString();
        portrait = in.readString();
        time = in.readString();
        // status is the sole int and sits fifth in the stream; moving this read without also
        // moving writeInt in writeToParcel misaligns every later field.
        status = in.readInt();
        content = in.readString();
    }

    public static final Creator<GroupDiagnoseModel> CREATOR = new Creator<GroupDiagnoseModel>() {
        @Override
        public GroupDiagnoseModel createFromParcel(Parcel in) {
            return new GroupDiagnoseModel(in);
        }

        @Override
        public GroupDiagnoseModel[] newArray(int size) {
            return new GroupDiagnoseModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(familyId);
        dest.writeString(portrait);
        dest.writeString(time);
        dest.writeInt(status);
        dest.writeString(content);
    }
}
