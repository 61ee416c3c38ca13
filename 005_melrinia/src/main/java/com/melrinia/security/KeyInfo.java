package com.melrinia.security;

import java.net.URL;

/**
 * Common key properties.
 */
public class KeyInfo {
	/**
	 * URL of parent keystore 
	 */
	public URL ksURL;

	/**
	 * Id of subsystem that was used to create key
	 */
	public int system_id = -1;
	
	/**
	 * Subsystem name that was used to create key
	 */
	public String system_name = null;
	
	/**
	 * External id of key
	 */
	public String key_id = null;
	
	/**
	 * Alias of key
	 */
	public String key_alias = null;
	
	/**
	 * Crypto type of a device based key
	 */
	public String crypto_type = null;
	
	/**
	 * Serial number of crypto device. Null for any other device types
	 */
	public byte[] hwDeviceSerial = null;
	
	/**
	 * Support trust sign flag
	 */
	public boolean isTrustSignSupported = false;
	
	/**
	 * Default constructor.
	 */
	public KeyInfo() { }
	
	/**
	 * Full constructor
	 * @param ksURL
	 * @param system_id
	 * @param system_name
	 * @param key_id
	 * @param key_alias
	 */
	public KeyInfo(URL ksURL, int system_id, String system_name, String key_id, String key_alias) {
		// crypto_type and hwDeviceSerial stay null, and isTrustSignSupported stays false.
		this.ksURL = ksURL;
		this.system_id = system_id;
		this.system_name = system_name;
		this.key_id = key_id;
		this.key_alias = key_alias;
	}
	
	/**
	 * Returns copy of this instance
	 * @return copy of this instance
	 */
	public KeyInfo copy() {
		KeyInfo copy = new KeyInfo();
		
		copy.system_id = system_id;
		// Strings are duplicated with new String.
		copy.system_name = system_name == null? null: new String(system_name);
		copy.key_id = key_id == null? null: new String(key_id);
		copy.key_alias = key_alias == null? null: new String(key_alias);
		copy.crypto_type = crypto_type == null? null: new String(crypto_type);
		// The serial array is shared, so changing its bytes affects both copies.
		copy.hwDeviceSerial = hwDeviceSerial;
		copy.ksURL = ksURL;
		copy.isTrustSignSupported = isTrustSignSupported;
		
		return copy;
	}
}
