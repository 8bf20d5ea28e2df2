package cn.drateria.edao.doctor.model;

import java.io.Serializable;

/**
 * A paid consultation order. cash_fee is in fen; status is an OrderState code; des is the refund
 * reason.
 */
public class OrderinfoModel implements Serializable {

    private String out_trade_no;
    private String create_time;
    private String patientName;
    private int cash_fee;
    private String des;
    private int status;

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getPatientName() {
        return patientName;
    }

    public int getCash_fee() {
        return cash_fee;
    }

    public String getDes() {
        return des;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
