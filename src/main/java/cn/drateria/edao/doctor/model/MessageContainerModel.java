package cn.drateria.edao.doctor.model;

import java.io.Serializable;

/**
 * One message as pushed by the server and kept in SingleChatKeeper: _id is the server message
 * id, send the sender's uid ("manager" for system messages), time the send time in epoch
 * milliseconds (createTime stands in when it is empty) and type the push or session type.
 * dbid is the local row id.
 */
public class MessageContainerModel implements Serializable {

    private String _id;
    private String sessionid;
    private String send;
    private String time;
    private String createTime;
    private String read;
    private String type;
    private ChatModel content;
    private int dbid;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public String getSend() {
        return send;
    }

    public void setSend(String send) {
        this.send = send;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ChatModel getContent() {
        return content;
    }

    public void setContent(ChatModel content) {
        this.content = content;
    }

    public void setDbid(int dbid) {
        this.dbid = dbid;
    }
}
