/*
 * Stand-in of the kd.bos host platform, not the host itself: keeps a copy of each message sent,
 * for the caller to read.
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = new ArrayList<>();

    public static void sendMessage(MessageInfo message) {
        MessageInfo copy = new MessageInfo();
        copy.setNotifyType(message.getNotifyType());
        copy.setEntityNumber(message.getEntityNumber());
        copy.setUserIds(message.getUserIds());
        copy.setTitle(message.getTitle());
        copy.setContent(message.getContent());
        SENT.add(copy);
    }

    public static List<MessageInfo> getSentMessages() {
        return SENT;
    }
}
