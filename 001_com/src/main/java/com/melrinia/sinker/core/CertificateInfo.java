/*
 * Holds a certificate record made of a key id, a sign group and the certificate XML text. getKey
 * and getOwner each parse that XML again with XmlElement on every call, then read the public key
 * and the subject CN node. Either returns null when its node is absent.
 */
package com.melrinia.sinker.core;

import com.melrinia.util.XmlElement;

public class CertificateInfo extends JeevesOrm{
    public String keyId;
    public int signGroup;
    public String cert;

    public String toString(){
        StringBuffer content = new StringBuffer();
        content.append("[");
        content.append("keyId=").append(keyId).append("; ");
        content.append("signGroup=").append(signGroup).append("; ");
        content.append("cert=").append(cert);
        content.append("]");
        return content.toString();
    }

    /**
     * Reads the content of the KEY node under BIFITCERT/SUBJECT/PUBLIC_KEY_INFO, so the whole cert
     * string is reparsed on every call.
     */
    public String getKey() {
        XmlElement settings = XmlElement.makeFromString(cert);
        XmlElement key_element = settings.getSingleNode("BIFITCERT/SUBJECT/PUBLIC_KEY_INFO/KEY");
        String key = null;
        if(key_element != null){
            key = key_element.getContent();
        }
        return key;
    }

    public String getOwner(){
        XmlElement settings = XmlElement.makeFromString(cert);
        XmlElement key_element = settings.getSingleNode("BIFITCERT/SUBJECT/CN");
        String owner = null;
        if(key_element != null){
            owner = key_element.getContent();
        }
        return owner;
    }
}
