/*
 * ORM record holding a signature's bytes for a document id, with a timestamp string and a key id.
 */
package com.melrinia.sinker.core;

/**
 * DocumentSign - класс, хранящий информацию о подписи документа
 */
public class DocumentSign extends JeevesOrm {
    public long docId;
    public String timestamp;
    public byte[] sign;
    public String keyId;

    public DocumentSign() {
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("[");
        sb.append("docId=").append(docId).append("; ");
        sb.append("timestamp=").append(timestamp).append("; ");
        // Appending the byte array prints its identity string, such as [B@ followed by a hash, not
        // the signature contents.
        sb.append("sign=").append(sign).append("; ");
        sb.append("keyId=").append(keyId);
        sb.append("]");

        return sb.toString();
    } //toString

} //class DocumentSign
