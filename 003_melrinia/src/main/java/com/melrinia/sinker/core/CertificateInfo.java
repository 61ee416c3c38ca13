package com.melrinia.sinker.core;

import com.melrinia.security.token.Utils;

/**
 * Holds one certificate record; toString prints the public key info as hex.
 */
public class CertificateInfo {
	public String keyId;
	public int signGroup;
	public String cert;
	public Integer statusKey;
	public byte[] subjPubKeyInfo;
	
	public CertificateInfo() {
        super();
    }
	
	/**
	 * The certificate text is printed in full, while the key info is hex-encoded by
	 * Utils.bytes2hex.
	 */
	@Override
	public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append("keyId=").append(this.keyId).append("; ");
        sb.append("signGroup=").append(this.signGroup).append("; ");
        sb.append("cert=").append(this.cert).append("; ");
        sb.append("keyStatus=").append(this.statusKey).append("; ");
        sb.append("subjPubKeyInfo=").append(Utils.bytes2hex(this.subjPubKeyInfo));
        sb.append("]");
        return sb.toString();
    }
}
