/*
 * Captures one notification row by reading seven named columns from a protocol Content record into
 * final strings, one per getter. No conversion is done, so message and part counts and the send
 * time stay in the text form Content returns.
 */
package com.melrinia.sinker.services.impl.report.model;

import com.melrinia.sinker.web.protocol.Content;

public class NotificationsReportDetail {
    private final String messageId;
    private final String messages;
    private final String parts;
    private final String address;
    private final String sendTime;
    private final String messageType;
    private final String body;

    /**
     * Values are read once here, and the fields are final strings, so later changes to the Content
     * do not reach this object.
     */
    public NotificationsReportDetail(Content content) {
        messageId = content.get("MESSAGE_ID");
        messages = content.get("MESSAGES");
        parts = content.get("PARTS");
        address = content.get("ADDRESS");
        sendTime = content.get("SEND_TIME");
        messageType = content.get("MESSAGE_TYPE");
        body = content.get("BODY");
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessages() {
        return messages;
    }

    public String getParts() {
        return parts;
    }

    public String getAddress() {
        return address;
    }

    public String getSendTime() {
        return sendTime;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getBody() {
        return body;
    }
}
