package cn.drateria.edao.doctor.constants;

/**
 * States of a group consultation (DiagnoseModel.status); ready and close also arrive as push types.
 */
public enum MessageChatType {
    consultation_ready, consultation_talking, consultation_close
}
