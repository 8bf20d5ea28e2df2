/*
 * Holds a cost entry's type and amount as read-only strings.
 */
package cn.drateria.edao.doctor.model;

public class CostModel {
    private String type;
    private String money;

    public String getType() {
        return type;
    }

    public String getMoney() {
        return money;
    }
}
