/*
 * Holds a list of Boolean flags. The three-argument constructor fills exactly three flags in
 * argument order, and DiagnoseTimeModel uses it with all three false for its defaults.
 */
package cn.drateria.edao.doctor.model;

import java.util.ArrayList;
import java.util.List;

public class DiagnoseContent {
    /**
     * 是否有排班
     */
    private List<Boolean> isExist;

    /**
     * Leaves isExist null until setIsExist is called.
     */
    public DiagnoseContent() {
    }

    public DiagnoseContent(boolean one, boolean two, boolean three) {
        isExist = new ArrayList<>();
        isExist.add(one);
        isExist.add(two);
        isExist.add(three);
    }

    public List<Boolean> getIsExist() {
        return isExist;
    }

    public void setIsExist(List<Boolean> isExist) {
        this.isExist = isExist;
    }
}
