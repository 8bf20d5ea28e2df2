/*
 * Holds one patient profile (type, age, edc and birthday strings, avatar, name, disease list, sex)
 * and passes it through a Parcel, including nested DiseaseModel items and an optional TypeEnum.
 * getShowAge turns the stored fields into displayable age text, computing it from the birthday for
 * the infant type. The parcel constructor must read in exactly the order writeToParcel writes.
 */
package cn.drateria.edao.doctor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.nigel.library.util.DateFormatUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class PatientModel implements Parcelable {

    private String uuid;
    private String type;
    private String age;
    private String edc;
    private String birthday;
    private String portrait;
    private String name;
    private List<DiseaseModel> disease;

    /**
     * sex starts at -1, so a model built with the no-arg constructor reports -1 until a value is
     * read from a parcel or assigned elsewhere.
     */
    private int sex = -1;

    private String filterName;

    public PatientModel() {
    }

    protected PatientModel(Parcel in) {
        uuid = in.readString();
        type = in.readString();
        age = in.readString();
        edc = in.readString();
        birthday = in.readString();
        portrait = in.readString();
        name = in.readString();
        // createTypedArrayList rebuilds each disease with DiseaseModel.CREATOR, mirroring
        // writeTypedList in writeToParcel.
        disease = in.createTypedArrayList(DiseaseModel.CREATOR);
        sex = in.readInt();
        int tmpTypeEnum = in.readInt();
        // The enum travels as its ordinal with -1 for null: infant is written as 1 and read back
        // as values()[1], so reordering the TypeEnum constants would change what parceled data
        // means.
        this.typeEnum = tmpTypeEnum == -1 ? null : TypeEnum.values()[tmpTypeEnum];
        filterName = in.readString();
    }

    public static final Creator<PatientModel> CREATOR = new Creator<PatientModel>() {
        @Override
        public PatientModel createFromParcel(Parcel in) {
            return new PatientModel(in);
        }

        @Override
        public PatientModel[] newArray(int size) {
            return new PatientModel[size];
        }
    };

    public String getShowAge() {
        String result = age;
        // Only type "infant" derives the age from birthday and today's date; any other non-null
        // type returns the stored age string unchanged.
        if (type.equals("infant")) {
            try {
                Date date = new Date();
                Date birDate = DateFormatUtil.parseStringToDate(this.birthday, "yyyy-MM-dd");
                result = DateFormatUtil.getOld(date, birDate);
            } catch (ParseException e) {
                result = birthday;
                e.printStackTrace();
            }
        }

        return result;
    }



    public enum TypeEnum {
        /**
         * 孕妇
         */
        gravida,
        /**
         * 婴儿
         */
        infant,
        /**
         * 老人
         */
        oldpeople,
        /**
         * 青年
         */
        youth
    }

    private PatientModel.TypeEnum typeEnum;

    public String getUuid() {
        return uuid;
    }

    public int getSex() {
        return sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getPortrait() {
        return portrait;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(type);
        dest.writeString(age);
        dest.writeString(edc);
        dest.writeString(birthday);
        dest.writeString(portrait);
        dest.writeString(name);
        dest.writeTypedList(disease);
        dest.writeInt(sex);
        dest.writeInt(this.typeEnum == null ? -1 : this.typeEnum.ordinal());
        dest.writeString(filterName);
    }
}
