/*
 * Holds one diagnosis chat message and carries it across a Parcel. getContentStr turns a message
 * into preview text: image and sound messages show a fixed string resource, and any other type
 * shows its content.
 */
package cn.drateria.edao.doctor.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.constants.ChatContentType;

public class DiagnoseMessageModel implements Parcelable {

    private String type;
    private String content;
    private String time;
    private String des;

    /**
     * type must be non-null because equals is called on it; a type equal to
     * ChatContentType.img.name() yields R.string.out_img, and an unmatched type returns content,
     * which may be null.
     */
    public String getContentStr(Context context) {
        String str = null;
        if (type.equals(ChatContentType.img.name())) {
            str = context.getString(R.string.out_img);
        } else if (type.equals(ChatContentType.sound.name())) {
            str = context.getString(R.string.out_sound);
        } else {
            str = content;
        }
        return str;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }

    public String getDes() {
        return des;
    }

    public DiagnoseMessageModel() {
    }

    /**
     * Reads the four strings in the order writeToParcel writes them.
     */
    protected DiagnoseMessageModel(Parcel in) {
        this.type = in.readString();
        this.content = in.readString();
        this.time = in.readString();
        this.des = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeString(this.content);
        dest.writeString(this.time);
        dest.writeString(this.des);
    }

    public static final Parcelable.Creator<DiagnoseMessageModel> CREATOR = new Parcelable.Creator<DiagnoseMessageModel>() {
        @Override
        public DiagnoseMessageModel createFromParcel(Parcel source) {
            return new DiagnoseMessageModel(source);
        }

        @Override
        public DiagnoseMessageModel[] newArray(int size) {
            return new DiagnoseMessageModel[size];
        }
    };
}
