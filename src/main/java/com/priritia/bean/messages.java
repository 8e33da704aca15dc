/*
 * Plain data row kept in sync with the Bmob backend. BmobObject supplies the objectId and
 * timestamps. The five string fields are filled by the setters before a save, or by Bmob after a
 * query. No logic runs here: each accessor only reads or writes its field.
 */
package com.priritia.bean;

import cn.bmob.v3.BmobObject;

/**
 * Bmob row for one message to a user. messageType is "comment" (a reply to one of the user's
 * posts; messageEventObjectId is then that post's newscells051901 objectId), "pm", "alert" or
 * "notify"; the user ids hold user names.
 */
public class messages extends BmobObject {
    private String messageType;
    private String messageEventObjectId;
    /**
     * Holds a user name, not an objectId, so it can be compared with the name lists that
     * LoginActivity puts in GlobalParam.
     */
    private String sourceUserId;
    private String targetUserId;
    private String messageContent;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessageEventObjectId() {
        return messageEventObjectId;
    }

    public void setMessageEventObjectId(String messageEventObjectId) {
        this.messageEventObjectId = messageEventObjectId;
    }

    public String getSourceUserId() {
        return sourceUserId;
    }

    public void setSourceUserId(String sourceUserId) {
        this.sourceUserId = sourceUserId;
    }

    public void setTargetUserId(String targetUserId) {
        this.targetUserId = targetUserId;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }
}
