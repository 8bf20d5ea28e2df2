/*
 * Wraps a single workTime string with a getter and no Parcelable support.
 */
package cn.drateria.edao.doctor.model;

public class ScheduleMonthModel {

    private String workTime;

    public String getWorkTime() {
        return workTime;
    }
}
