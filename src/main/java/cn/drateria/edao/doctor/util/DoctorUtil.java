/*
 * Builds a one-line preview of a chat message: text, web and any other type give the raw content,
 * while voice and image messages give fixed placeholder labels.
 */
package cn.drateria.edao.doctor.util;

import cn.drateria.edao.doctor.constants.ChatContentType;
import cn.drateria.edao.doctor.model.MessageContainerModel;

public class DoctorUtil {
    public static  String gettext(MessageContainerModel message){
        String text="";

        // Types are matched against the enum constant's name, so a type string with other spelling
        // or case falls through to the final branch.
        if(message.getContent().getType().equals(ChatContentType.txt.name())){
            text=message.getContent().getContent();
        }else  if(message.getContent().getType().equals(ChatContentType.sound.name())){
            text="语音消息";
        }else   if(message.getContent().getType().equals(ChatContentType.img.name())){
            text="[图片]";
        }else if(message.getContent().getType().equals(ChatContentType.web.name())){
            text=message.getContent().getContent();
        }else{
            text=message.getContent().getContent();
        }

        return text;
    }
}
