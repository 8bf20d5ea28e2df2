/*
 * Holds a follow-up plan's uuid and its title, stored in the type field. It is a Parcelable whose
 * two strings are written and read in the same fixed order.
 */
package cn.drateria.edao.doctor.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A follow-up plan; type holds the plan's title text.
 */
public class VisitPlanTitleModel implements Parcelable {

    private String uuid;
    private String type;

    public VisitPlanTitleModel() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Reads uuid then type. Swapping either line here or in writeToParcel would put the title into
     * uuid.
     */
    protected VisitPlanTitleModel(Parcel in) {
        this.uuid = in.readString();
        this.type = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uuid);
        dest.writeString(this.type);
    }

    public static final Parcelable.Creator<VisitPlanTitleModel> CREATOR = new Parcelable.Creator<VisitPlanTitleModel>() {
        @Override
        public VisitPlanTitleModel createFromParcel(Parcel source) {
            return new VisitPlanTitleModel(source);
        }

        @Override
        public VisitPlanTitleModel[] newArray(int size) {
            return new VisitPlanTitleModel[size];
        }
    };
}
