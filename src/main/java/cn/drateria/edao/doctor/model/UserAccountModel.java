package cn.drateria.edao.doctor.model;

/**
 * The signed-in doctor: the token sent in the "token" header and the doctor's uid.
 */
public class UserAccountModel {

    private String token;
    private String uid;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
