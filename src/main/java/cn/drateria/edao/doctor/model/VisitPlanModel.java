/*
 * Holds one plan entry with a uuid, task time, content and a change flag, all mutable through
 * setters, and passes it through a Parcel. The parcel constructor and writeToParcel keep the order
 * uuid, taskTime, content, then the flag.
 */
package cn.drateria.edao.doctor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VisitPlanModel implements Parcelable{

    private String uuid;
    private String taskTime;
    private String content;
    /**
     * isChange defaults to false, so a new entry reads as unchanged until setIsChange(true) is
     * called.
     */
    private boolean isChange = false;

    public VisitPlanModel(){}

    protected VisitPlanModel(Parcel in) {
        uuid = in.readString();
        taskTime = in.readString();
        content = in.readString();
        // The flag travels as a single byte: true is written as 1, and any nonzero byte reads back
        // as true.
        isChange = in.readByte() != 0;
    }

    public static final Creator<VisitPlanModel> CREATOR = new Creator<VisitPlanModel>() {
        @Override
        public VisitPlanModel createFromParcel(Parcel in) {
            return new VisitPlanModel(in);
        }

        @Override
        public VisitPlanModel[] newArray(int size) {
            return new VisitPlanModel[size];
        }
    };

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTaskTime() {
        return taskTime;
    }

    public void setTaskTime(String taskTime) {
        this.taskTime = taskTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isChange() {
        return isChange;
    }

    public void setIsChange(boolean change) {
        isChange = change;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(taskTime);
        dest.writeString(content);
        dest.writeByte((byte) (isChange ? 1 : 0));
    }
}
