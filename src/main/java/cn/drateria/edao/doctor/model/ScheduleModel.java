/*
 * Holds a read-only schedule entry (uuid, title, remark, work time and the patients it concerns)
 * and makes it a Parcelable. The patient list is written with writeTypedList and rebuilt with
 * createTypedArrayList through PatientManagerModel.CREATOR, so each patient is flattened inside
 * the same Parcel as the entry.
 */
package cn.drateria.edao.doctor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A schedule entry: workTime is "yyyy-MM-dd HH:mm:ss", des the remark, users the patients it
 * concerns.
 */
public class ScheduleModel implements Parcelable {

    private String uuid;
    private String title;
    private String des;
    private String workTime;
    private List<PatientManagerModel> users;

    public ScheduleModel() {
    }

    public String getUuid() {
        return uuid;
    }

    public String getTitle() {
        return title;
    }

    public String getDes() {
        return des;
    }

    public String getWorkTime() {
        return workTime;
    }

    public List<PatientManagerModel> getUsers() {
        return users;
    }

    /**
     * Reads the four strings and then the typed list, in the order writeToParcel writes them. A
     * null users list is written as a null marker and comes back null.
     */
    protected ScheduleModel(Parcel in) {
        this.uuid = in.readString();
        this.title = in.readString();
        this.des = in.readString();
        this.workTime = in.readString();
        this.users = in.createTypedArrayList(PatientManagerModel.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uuid);
        dest.writeString(this.title);
        dest.writeString(this.des);
        dest.writeString(this.workTime);
        dest.writeTypedList(this.users);
    }

    public static final Parcelable.Creator<ScheduleModel> CREATOR = new Parcelable.Creator<ScheduleModel>() {
        @Override
        public ScheduleModel createFromParcel(Parcel source) {
            return new ScheduleModel(source);
        }

        @Override
        public ScheduleModel[] newArray(int size) {
            return new ScheduleModel[size];
        }
    };
}
