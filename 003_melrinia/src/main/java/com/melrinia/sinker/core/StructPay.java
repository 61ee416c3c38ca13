/*
 * Data holder for a versioned, locale-specific structured payment record with raw content bytes,
 * printed as semicolon-separated key=value pairs.
 */
package com.melrinia.sinker.core;

public class StructPay {
    public long externalId;
    public long id;
    public String locale;
    public byte[] content;
    public String structPayName;
    public int version;

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("[");
        buf.append("externalId=").append(externalId).append("; ");
        buf.append("id=").append(id).append("; ");
        buf.append("locale=").append(locale).append("; ");
        // Appending a byte array prints the array's default Object text, not its bytes.
        buf.append("content=").append(content).append("; ");
        buf.append("structPayName=").append(structPayName).append("; ");
        buf.append("version=").append(version);
        buf.append("]");
        return buf.toString();
    }
}
