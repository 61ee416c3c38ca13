/*
 * An IOException that wraps a cause and records the offset and length of the failing region. A
 * detail, the attachment name and a message can be set after construction through their setters.
 */
package com.melrinia.util;

import java.io.IOException;

public class AttachmentException extends IOException {

    private String detail;
    private int errorOffset;
    private int errorLength;
    private String message;
    private String attachmentName;


    public AttachmentException(Throwable cause, int errorOffset, int errorLength) {
        super(cause);
        this.errorOffset = errorOffset;
        this.errorLength = errorLength;

    }


    /** The file name of the attachment that failed, for the error message. */
    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }

    public int getErrorOffset() {
        return errorOffset;
    }

    public int getErrorLength() {
        return errorLength;
    }

    /**
     * Replaces the message Throwable derives from the cause, so this returns null until setMessage
     * is called.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
