/*
 * Carries one signature record for a document: its id, a timestamp string, the signature bytes and
 * a key id. It offers a bracketed toString for logging.
 */
package com.melrinia.sinker.core;

public class DocumentSign {
    public long docId;
    public String timestamp;
    public byte[] sign;
    public String keyId;

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append("docId=").append(docId).append("; ");
        sb.append("timestamp=").append(timestamp).append("; ");
        sb.append("sign=").append(sign).append("; ");
        sb.append("keyId=").append(keyId);
        sb.append("]");
        return sb.toString();
    }
}
