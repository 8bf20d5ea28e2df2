package cn.drateria.edao.doctor.model;

import java.util.List;

/**
 * result has no setter in this class and may be null.
 */
public class BloodGlucoseRecordModel extends ParentsRecod {
    private List<BloodGlucoseRecordInfo> result;

    public List<BloodGlucoseRecordInfo> getResult() {
        return result;
    }
}
