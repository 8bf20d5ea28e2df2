package cn.drateria.edao.doctor.constants;

/**
 * The "type" of a line received on the push socket.
 */
public enum MessageReciveType {
    authentication_doctor, chitchat_talk, proficient_talk, shortcut_talk, consultation_talk
}
