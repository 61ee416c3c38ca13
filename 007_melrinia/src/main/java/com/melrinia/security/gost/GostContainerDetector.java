/*
 * Static probes that parse a stream as a PKCS#7 structure and answer yes-or-no questions about it.
 * They check whether it has exactly one signer, whether that signer's authenticated attributes
 * carry either of two name attributes, and whether the name held there equals a given string. Any
 * parse failure, null signer list or signer count other than one yields false rather than an
 * exception. Each probe reads from the stream it is given, so checking several properties needs a
 * fresh stream per call. Subclasses supply readPrivateKey.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.AttributeType;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;

import java.io.IOException;
import java.io.InputStream;

public abstract class GostContainerDetector
extends StreamSigner {
    public abstract byte[] readPrivateKey(GostHash hash, InputStream input, String name, boolean flag)
    throws IOException;

    public static boolean isGostContainer(InputStream inputStream) {
        PKCS7 reader = null;
        try {
            reader = new PKCS7(inputStream);
        }
        catch (Exception e) {
            // Any exception from parsing, including an I/O failure, is reported as false.
            return false;
        }
        SignerInfo[] entries = reader.getSignerInfos();
        if (entries == null) {
            return false;
        }
        // Zero signers and more than one signer both fail; only a single-signer structure counts.
        if (entries.length != 1) {
            return false;
        }
        return true;
    }

    public static boolean hasKeyAlgorithmAttr(InputStream inputStream) {
        PKCS7 reader = null;
        try {
            reader = new PKCS7(inputStream);
        }
        catch (Exception e) {
            return false;
        }
        SignerInfo[] entries = reader.getSignerInfos();
        if (entries == null) {
            return false;
        }
        if (entries.length != 1) {
            return false;
        }
        PKCS9Attributes attributes = entries[0].getAuthenticatedAttributes();
        PKCS9Attribute nameAttr = attributes.getAttribute(AttributeType.ATTR_PRIMARY);
        PKCS9Attribute aliasAttr = attributes.getAttribute(AttributeType.ATTR_SECONDARY);
        return nameAttr != null || aliasAttr != null;
    }

    public static boolean hasKeyNamed(InputStream inputStream, String name) {
        PKCS7 reader = null;
        try {
            reader = new PKCS7(inputStream);
        }
        catch (Exception e) {
            return false;
        }
        SignerInfo[] entries = reader.getSignerInfos();
        if (entries == null) {
            return false;
        }
        if (entries.length != 1) {
            return false;
        }
        PKCS9Attributes attributes = entries[0].getAuthenticatedAttributes();
        PKCS9Attribute nameAttr = attributes.getAttribute(AttributeType.ATTR_PRIMARY);
        PKCS9Attribute aliasAttr = attributes.getAttribute(AttributeType.ATTR_SECONDARY);
        // an entry carrying both attributes is ambiguous
        if (nameAttr != null && aliasAttr != null) {
            return false;
        }
        if (nameAttr != null) {
            // The attribute value is cast to String and compared with String.equals, so the match
            // is exact and case-sensitive.
            return ((String)nameAttr.getValue()).equals(name);
        }
        if (aliasAttr != null) {
            return ((String)aliasAttr.getValue()).equals(name);
        }
        return false;
    }
}
