/*
 * Holds a read-only description of one keystore, including its id, PIN lock states and crypto
 * provider names. The type is kept as a numeric code and converted on each read. No setters or
 * constructor arguments appear, so instances come out with Java defaults unless the fields are
 * filled by other means.
 */
package com.melrinia.signer.entities;

public class KeystoreInfo {
	private String id; 
    /**
     * Raw numeric code; getType maps it through KeystoreType.getByCode on every call instead of
     * caching the result.
     */
    private int type;
    private boolean loginRequired;
    private String chipType;
    private String shortName; 
    private boolean isTrustSignSupported;
    private boolean isUserPinDefault;
    private boolean isUserPinLocked;
    private boolean isAdminPinLocked;
    private String cryptoType;
    private String cryptoName;
	
	public String getId() {
		return id;
	}
	public KeystoreType getType() {
		return KeystoreType.getByCode(type);
	}
	public boolean isLoginRequired() {
		return loginRequired;
	}
	public String getChipType() {
		return chipType;
	}
	public String getShortName() {
		return shortName;
	}
	public boolean isTrustSignSupported() {
		return isTrustSignSupported;
	}
	public boolean isUserPinDefault() {
		return isUserPinDefault;
	}
	public boolean isUserPinLocked() {
		return isUserPinLocked;
	}
	public boolean isAdminPinLocked() {
		return isAdminPinLocked;
	}
	public String getCryptoType() {
		return cryptoType;
	}
	public String getCryptoName() {
		return cryptoName;
	}
	
    @Override
    public String toString() {
        // Prints the raw numeric type code rather than the mapped KeystoreType, and labels the
        // output "Keystore".
        return "Keystore{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", loginRequired=" + loginRequired +
                ", chipType='" + chipType + '\'' +
                ", shortName='" + shortName + '\'' +
                ", isTrustSignSupported=" + isTrustSignSupported +
                ", isUserPinDefault=" + isUserPinDefault +
                ", isUserPinLocked=" + isUserPinLocked +
                ", isAdminPinLocked=" + isAdminPinLocked +
                ", cryptoType='" + cryptoType + '\'' +
                ", cryptoName='" + cryptoName + '\'' +
                '}';
    }
	
}
