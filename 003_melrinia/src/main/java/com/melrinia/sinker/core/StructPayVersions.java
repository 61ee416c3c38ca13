/*
 * Pairs two integer versions, acc2StructPayVersion and structPayVersion, and prints them as
 * "[acc2StructPayVersion=1; structPayVersion=2]".
 */
package com.melrinia.sinker.core;

public class StructPayVersions {
    public int acc2StructPayVersion;
    public int structPayVersion;

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("[");
        buf.append("acc2StructPayVersion=").append(acc2StructPayVersion)
           .append("; ");
        buf.append("structPayVersion=").append(structPayVersion);
        buf.append("]");
        return buf.toString();
    }
}
