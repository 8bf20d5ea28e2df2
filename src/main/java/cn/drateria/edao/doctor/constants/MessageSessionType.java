package cn.drateria.edao.doctor.constants;

/**
 * Session kinds: free chat, group consultation, and eDoctor for the app's own notices.
 */
public enum MessageSessionType {
    chitchat, consultation, eDoctor
}
