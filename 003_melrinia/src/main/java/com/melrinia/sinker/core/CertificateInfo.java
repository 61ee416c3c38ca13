/*
 * Certificate record kept with its XML text in cert, plus its key id, signing group, status and
 * public key bytes. getKey and getOwner parse cert anew on each call and pull one element out of
 * it.
 */
package com.melrinia.sinker.core;

import com.melrinia.security.token.Utils;
import com.melrinia.util.XmlElement;

public class CertificateInfo extends JeevesOrm {
	public String keyId;
	public int signGroup;
	public String cert;
	public Integer statusKey;
	public byte[] subjPubKeyInfo;
	
	public CertificateInfo() {
        super();
    }
	
	@Override
	public String toString() {
        // Prints statusKey under the label keyStatus and the public key bytes as hex.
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

	/**
	 * Returns the KEY element content from the certificate XML, or null when that path is absent.
	 */
	public String getKey() {
		XmlElement key = XmlElement.makeFromString(cert).getSingleNode("BIFITCERT/SUBJECT/PUBLIC_KEY_INFO/KEY");
		return key != null ? key.getContent() : null;
	}

	/**
	 * Returns the CN element content under BIFITCERT/SUBJECT, or null when that node is absent.
	 */
	public String getOwner() {
		XmlElement owner = XmlElement.makeFromString(cert).getSingleNode("BIFITCERT/SUBJECT/CN");
		return owner != null ? owner.getContent() : null;
	}
}
