package cn.drateria.edao.doctor.model;

import android.content.Context;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.constants.ChatContentType;

import java.io.Serializable;

/**
 * The body of one chat message. type is a ChatContentType name; content holds the text, the file
 * key of an image or sound, or the title of a web message (with url and img); time is the length
 * of a sound in seconds. itemTag (1 sent, 2 received) and read are kept on the device only.
 */
public class ChatModel implements Serializable {

    private String type;
    private String content;
    private String time;
    private String url;
    private String img;
    private int itemTag;
    private boolean read;

    /**
     * Image and sound messages give a fixed text, any other type gives the content.
     */
    public String getContentStr(Context context) {
        if (ChatContentType.img.name().equals(type)) {
            return context.getString(R.string.out_img);
        } else if (ChatContentType.sound.name().equals(type)) {
            return context.getString(R.string.out_sound);
        }
        return content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getItemTag() {
        return itemTag;
    }

    public void setItemTag(int itemTag) {
        this.itemTag = itemTag;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
