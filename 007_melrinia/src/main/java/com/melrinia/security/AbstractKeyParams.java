/*
 * Holds one stored key entry and converts it to and from an XmlElement tree: its KeyInfo, crypto
 * settings, encoded key bytes, algorithm parameters and creation time. toTree writes an Entry
 * element with System, crypto and Key children. fromTree rebuilds every field from such a tree,
 * filling in defaults for a missing crypto node or a non-numeric system id. Subclasses can change
 * how algorithm parameters are written and read by overriding encodeAlgParams and decodeAlgParams.
 * wipeKey zeroes the key bytes in place.
 */
package com.melrinia.security;

import com.melrinia.ui.ParamCodec;
import com.melrinia.util.XmlElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AbstractKeyParams {
    
    protected KeyInfo keyInfo;
    private CryptoSettings cryptoAlgorithm;
    private byte[] encodedKey;
    protected AlgParamSpec algParams;
    public java.util.Date createdDate;
    private int version = 2013;
    private GostKeyBase keyProtection;

    protected AbstractKeyParams() {
    }


    /**
     * Writes c's type into the given KeyInfo, so the caller's object is changed, and stamps the
     * creation time with the current clock.
     */
    public AbstractKeyParams(KeyInfo ki, CryptoSettings c, byte[] key,
            AlgParamSpec alg) {
        keyInfo = ki;
        cryptoAlgorithm = c;
        keyInfo.crypto_type = c.getType();
        encodedKey = key;
        algParams = alg;
        createdDate= new Date();
    }

    
    
    
    public KeyInfo getKeyInfo() {
        return keyInfo;
    }


    public CryptoSettings getCryptoAlgorithm() {
        return cryptoAlgorithm;
    }


    /**
     * Returns the internal array itself, so a later wipeKey also zeroes the bytes the caller
     * holds.
     */
    public byte[] getEncodedKey() {
        return encodedKey;
    }

        
    public AlgParamSpec getAlgParams() {
        return algParams;
    }
    
    
    public int getVersion(){
        return version;
    }    

    
    
    
    /**
     * The protection object is neither written by toTree nor restored by fromTree, so after
     * reading from a tree it must be set again.
     */
    public void setKeyProtection(GostKeyBase keyCrypter) {
        this.keyProtection = keyCrypter;
    }
    
    
    GostKeyBase getKeyProtection() {
        return keyProtection;
    }    
    

    
    
    public XmlElement toTree() {
        XmlElement t = new XmlElement(true);
        t.setName("Entry");
        
        t.setIntAttribute("version", version);
        t.setAttribute("alias", keyInfo.key_alias);
        // The format keeps minutes only, so seconds and milliseconds of createdDate are lost when
        // the tree is read back.
        t.setAttribute("created", new SimpleDateFormat("dd.MM.yyyy HH:mm").format(createdDate) );
        
        XmlElement sysNode = new XmlElement(true);
        sysNode.setName("System");
        sysNode.setIntAttribute("id", keyInfo.system_id);
        sysNode.setAttribute("name", keyInfo.system_name);
        t.addChild(sysNode);
        
        t.addChild(cryptoAlgorithm.toNode());
        
        XmlElement keyNode = new XmlElement(true);
        keyNode.setName("Key");
        keyNode.setAttribute("id", keyInfo.key_id);
        // With no key bytes the encoded attribute is left out, and fromTree then leaves encodedKey
        // as it was.
        if (encodedKey != null)
            keyNode.setAttribute("encoded", ParamCodec.toHexString(encodedKey));
        keyNode.addChild(encodeAlgParams());
        t.addChild(keyNode);
        
        return t;
    }

    
    protected XmlElement encodeAlgParams() {
        return AlgParams.fromSpec(algParams).getEncodedParams();
    }

    
    
    
    public void fromTree(XmlElement n) throws ParseException {
        version = n.getIntAttribute("version", 201);
        createdDate = new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(n.getAttribute("created") );
        keyInfo = new KeyInfo();
        
        keyInfo.key_alias = n.getAttribute("alias");
        
        XmlElement sysNode = n.getChild("System");
        String sysId = sysNode.getAttribute("id", "-1");
        try {
            keyInfo.system_id = Integer.parseInt(sysId);
        } catch (NumberFormatException e) {
            keyInfo.system_id = -1;
        }
        
        keyInfo.system_name = sysNode.getAttribute("name", "");
        
        // Without a Crypto child the entry falls back to crc settings.
        XmlElement cryptoNode = n.getChild("Crypto");
        if (cryptoNode != null) {
            cryptoAlgorithm = CryptoSettings.fromNode(cryptoNode);
        } else {
            cryptoAlgorithm = new CryptoSettings("crc");
        }
        
        keyInfo.crypto_type = cryptoAlgorithm.getType();
        
        XmlElement keyNode = n.getChild("Key");
        keyInfo.key_id = keyNode.getAttribute("id");
        if (keyNode.getAttribute("encoded") != null)
            encodedKey = ParamCodec.fromHexString(keyNode.getAttribute("encoded"));
        
        // Reads the child named algorithm, which is the name SignatureAlgParams gives its encoded
        // element.
        algParams = decodeAlgParams(keyNode.getChild("algorithm"));
    }

    
    protected AlgParamSpec decodeAlgParams(XmlElement n) {
        return AlgParams.fromEncoded(n).getParamSpec();
    }

    

    
    void wipeKey() {
        if (encodedKey != null) {
            for (int i = 0; i < encodedKey.length; i++) {
                encodedKey[i] = 0;
            }
        }
    }

}
