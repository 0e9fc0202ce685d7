/*
 * Stand-in of the kd.bos host platform, not the host itself: a system message.
 */
package kd.bos.workflow.engine.msg.info;

import java.util.List;

/**
 * Keeps just five message fields, fewer than the platform's MessageInfo, which also has a content
 * url.
 */
public class MessageInfo {
    private String notifyType;
    private String entityNumber;
    private List<Long> userIds;
    private String title;
    private String content;

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
