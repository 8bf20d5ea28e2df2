package cn.drateria.edao.doctor.constants;

/**
 * Fee kinds as the server names them in CostModel.type.
 */
public enum CostType {
    online
}
