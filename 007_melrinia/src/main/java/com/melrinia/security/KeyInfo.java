/*
 * Plain holder of a key's identification fields: system id and name, key id, alias, crypto type,
 * device serial, store URL and a trust-sign flag, all public and set directly.
 */
package com.melrinia.security;

import java.net.URL;

public class KeyInfo {
    /**
     * -1 marks an unknown system id, the same value fromTree uses for a non-numeric id.
     */
    public int system_id = -1;
    public String system_name = null;
    public String key_id = null;
    public String key_alias = null;
    public String crypto_type = null;
    
    public byte[] hwDeviceSerial = null;
    public URL ksURL;
    public boolean isTrustSignSupported = false;
    
    
    public KeyInfo() {
        
    }
    
    
    public KeyInfo(URL ksURL, int system_id, String system_name,
            String key_id, String key_alias) {
        this.ksURL = ksURL;
        this.system_id = system_id;
        this.system_name = system_name;
        this.key_id = key_id;
        this.key_alias = key_alias;
    }


    /**
     * Strings are copied into new objects, but hwDeviceSerial and ksURL are shared, so changing
     * the serial's bytes shows in both copies.
     */
    public KeyInfo copy() {
        KeyInfo info = new KeyInfo();
        info.system_id = this.system_id;
        info.system_name = this.system_name == null ? null: new String(this.system_name);
        info.key_id = this.key_id == null ? null: new String(this.key_id);
        info.key_alias = this.key_alias == null ? null: new String(this.key_alias);
        info.crypto_type = this.crypto_type == null ? null: new String(this.crypto_type);
        info.hwDeviceSerial = this.hwDeviceSerial;
        info.ksURL = this.ksURL;
        info.isTrustSignSupported = this.isTrustSignSupported;
        return info;
    }
    
}
