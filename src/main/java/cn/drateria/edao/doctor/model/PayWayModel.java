package cn.drateria.edao.doctor.model;

import java.io.Serializable;

/**
 * A receiving account. type is 1 WeChat or 2 bank (PayType codes); ischecked is 1 for the default
 * account; banktype is the bank, bankname the opening branch, name the holder and accountId the
 * card number.
 */
public class PayWayModel implements Serializable {

    private String uuid;
    private int type;
    private int ischecked;
    private String weixinId;
    private String banktype;
    private String bankname;
    private String name;
    private String accountId;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIschecked() {
        return ischecked;
    }

    public void setIschecked(int ischecked) {
        this.ischecked = ischecked;
    }

    public String getWeixinId() {
        return weixinId;
    }

    public void setWeixinId(String weixinId) {
        this.weixinId = weixinId;
    }

    public String getBanktype() {
        return banktype;
    }

    public void setBanktype(String banktype) {
        this.banktype = banktype;
    }

    public String getBankname() {
        return bankname;
    }

    public void setBankname(String bankname) {
        this.bankname = bankname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
