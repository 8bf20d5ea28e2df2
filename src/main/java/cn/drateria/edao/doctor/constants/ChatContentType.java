package cn.drateria.edao.doctor.constants;

/**
 * Kind of a chat message body; the name goes over the wire as the message "type".
 */
public enum ChatContentType {
    txt, img, sound, web
}
