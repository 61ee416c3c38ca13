/*
 * Plain metadata record for one stored key; the values -1 and null mark unset fields.
 */
package com.melrinia.security.file.melrinia;

import java.util.Date;

public class KeyInfo {

    public int keyIndex = -1;
    public String systemName = null;
    public long keyId = -1;
    public String keyAlias = null;
    public Date date = null;

    /**
     * Copies each field, but the Date object itself is shared with the original.
     */
    public KeyInfo copy() {
        KeyInfo si = new KeyInfo();
        si.keyIndex = this.keyIndex;
        si.systemName = this.systemName == null ? null : new String(
                this.systemName);
        si.keyId = this.keyId;
        si.keyAlias = this.keyAlias == null ? null : new String(this.keyAlias);
        si.date = this.date;
        return si;
    }

}
