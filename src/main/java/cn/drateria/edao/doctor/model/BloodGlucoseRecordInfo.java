/*
 * Holds one blood glucose reading and derives display labels from its state code.
 * getRecodeBloodState is the only method that fills date, eatTime and recodeBloodState, so
 * getEatTime and getDate return null until it has run. Callers set the range result and the
 * new-day flag through setters. Because the class is Serializable, the derived fields are
 * serialized along with the rest.
 */
package cn.drateria.edao.doctor.model;

import com.nigel.library.util.DateFormatUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

public class BloodGlucoseRecordInfo implements Serializable {
    private String recordTime;
    private int state;
    /**
     * Returns null until getRecodeBloodState has run, since only that method assigns eatTime.
     */
    public String getEatTime() {
        return eatTime;
    }

    private String eatTime;
    private String recodeBloodState;
    private Date date;
    private boolean newDay;

    /**
     * Parses recordTime into date, then maps state codes 1 to 8 onto a time-of-day label and a
     * meal category; for example, state 4 sets eatTime to "早餐后" and returns "饭后".
     */
    public String getRecodeBloodState() {
        // A parse failure is only printed and leaves date unchanged; the label switch still runs.
        try {
            date = DateFormatUtil.parseStringToDate(recordTime, "yyyy-MM-dd HH:mm:ss");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A state outside 1 to 8 matches no case, so both labels keep their earlier values, which
        // are null on the first call.
        switch (state) {
            case 1:
                eatTime = "空腹";
                recodeBloodState = "空腹";
                break;
            case 2:
                eatTime = "凌晨";
                recodeBloodState = "空腹";
                break;
            case 3:
                eatTime = "睡觉前";
                recodeBloodState = "饭后";
                break;
            case 4:
                eatTime = "早餐后";
                recodeBloodState = "饭后";
                break;
            case 5:
                eatTime = "午餐前";
                recodeBloodState = "饭前";
                break;
            case 6:
                eatTime = "午餐后";
                recodeBloodState = "饭后";
                break;
            case 7:
                eatTime = "晚餐前";
                recodeBloodState = "饭前";
                break;
            case 8:
                eatTime = "晚餐后";
                recodeBloodState = "饭后";
                break;
        }
        return recodeBloodState;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isNewDay() {
        return newDay;
    }

    public void setNewDay(boolean newDay) {
        this.newDay = newDay;
    }

    public String getBloodSugar() {
        return bloodSugar;
    }

    private String bloodSugar;



    /**
     * Three-way range result, also used by BloodPressureInfo for both pressure and heart rate.
     */
    public enum  Target{
        NOMEL/*正常范围*/,LOW/*偏低*/,HIGH/*偏高*/;
    }

    private Target target;

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }
}
