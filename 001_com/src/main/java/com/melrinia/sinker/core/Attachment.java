package com.melrinia.sinker.core;

/**
 * Вложение документа: тип (doc/attach - файл, иначе тип документа) и содержимое.
 */
public class Attachment extends JeevesOrm {
    /**
     * Идентификатор вложения на сервере банка.
     */
    public String externalId;

    public String type;

    public byte[] bytes;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
