/*
 * Holds a crypto type name and, for "ccom" settings, a PseContext of four byte arrays, and
 * converts both to and from an XmlElement named "Crypto". toNode writes the type as an attribute
 * and each array as a hex param child; fromNode reads those params back through ParamCodec to
 * rebuild the PseContext.
 */
package com.melrinia.security;

import com.melrinia.ui.ParamCodec;
import com.melrinia.util.XmlElement;
import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.PseContext;

import java.util.Properties;

public class CryptoSettings {

    private String cryptoType;
    private PseContext keyMaterial;

    public CryptoSettings(String cryptoType) {
        // Both constructors pass through this check, so every instance holds a type CryptoFactory
        // reports as supported.
        if (!CryptoFactory.isSupportedCrypto(cryptoType)) {
            throw new IllegalArgumentException(cryptoType);
        }
        this.cryptoType = cryptoType;
    }

    public CryptoSettings(PseContext keyMaterial) {
        // Key material is always paired with type "ccom"; if that type is unsupported, the
        // delegated check throws before keyMaterial is set.
        this("ccom");
        this.keyMaterial = keyMaterial;
    }

    public String getType() {
        return cryptoType;
    }

    public PseContext getKeyMaterial() {
        return keyMaterial;
    }

    public XmlElement toNode() {
        XmlElement root = new XmlElement(true);
        root.setName("Crypto");
        root.setAttribute("TYPE", cryptoType);
        // Settings built from a type string alone produce an element with the type attribute and
        // no children.
        if (keyMaterial != null) {
            root.addChild(ParamCodec.createParam("MK", ParamCodec.toHexString(keyMaterial.getMkey())));
            root.addChild(ParamCodec.createParam("MASKS", ParamCodec.toHexString(keyMaterial.getMasks())));
            root.addChild(ParamCodec.createParam("KEK", ParamCodec.toHexString(keyMaterial.getKek())));
            root.addChild(ParamCodec.createParam("RAND", ParamCodec.toHexString(keyMaterial.getRand())));
        }
        return root;
    }

    public static CryptoSettings fromNode(XmlElement el) {
        if (!"Crypto".equals(el.getName())) {
            throw new IllegalArgumentException("" + el);
        }

        String type = el.getAttribute("type");
        // This is a prefix match, so a stored type such as "ccom33" also takes this path and comes
        // back typed "ccom".
        if (type.startsWith("ccom")) {
            // initialize
            Properties props = ParamCodec.toProperties(el);
            byte[] mkey = ParamCodec.fromHexString(props.getProperty("MK"));
            byte[] masks = ParamCodec.fromHexString(props.getProperty("MASKS"));
            byte[] kek = ParamCodec.fromHexString(props.getProperty("KEK"));
            byte[] rand = ParamCodec.fromHexString(props.getProperty("RAND"));
            if (!CryptoFactory.isAllowedCrypto("ccom")) {
                CryptoFactory.canBeUsed("ccom33");
            } else {
                CryptoFactory.canBeUsed("ccom");
            }

            return new CryptoSettings(new PseContext(mkey, masks, kek, rand));
        } else {
            return new CryptoSettings(type);
        }
    }
}
