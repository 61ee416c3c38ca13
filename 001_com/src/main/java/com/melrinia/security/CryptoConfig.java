/*
 * Describes which cryptography provider a component uses, and carries that choice as an XML
 * "Crypto" element that is either built from a provider type or read back from such an element.
 * For CryptoCom types the constructor needs a key container, and it writes the container's four
 * byte arrays into the element as hex parameters, which fromXml decodes again. The static methods
 * seal and open a password-protected keystore. encrypt writes a random salt, then a header holding
 * fresh session keys, encrypted and MACed under keys derived from the salt and password, then the
 * body, encrypted and MACed under the session keys. readHeader and decrypt undo these steps, and
 * all of them use the fallback provider's OFB cipher and MAC engine.
 */
package com.melrinia.security;

import com.melrinia.security.ccom.CComKeyContainer;
import com.melrinia.security.provider.CryptoEngine;
import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.CryptoProviderType;
import com.melrinia.security.provider.GostCipher;
import com.melrinia.security.provider.SecureRandomBase;
import com.melrinia.security.util.Utils;
import com.melrinia.util.XmlElement;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Класс для работы с криптографическими суперпараметрами.
 * Является внутренним классом, упрощающим работу с CryptoFactory.
 */
class CryptoConfig {

    /**
     * Provider id as written to the element; after fromXml it may be a string that
     * CryptoProviderType.fromId does not recognise.
     */
    private String cryptoId;
    private CComKeyContainer keyContainer;
    /**
     * Element returned by getElement: either the one built by the public constructor or the exact
     * element passed to fromXml.
     */
    private XmlElement element;

    public CryptoConfig(CryptoProviderType type) {
        this(type, null);
    }

    /**
     * Создает конфигурацию.
     * @param type тип используемой криптографии
     * @param kc контейнер ключа CryptoCom, только для этого типа
     * @throws NullPointerException если type равен null или для CryptoCom указан null CComKeyContainer
     */
    public CryptoConfig(CryptoProviderType type, CComKeyContainer kc) {
        if (type == null) {
            throw new NullPointerException("type");
        }

        // Only CryptoCom types need key material, so other types accept a null container and get
        // an element with just the TYPE attribute.
        if (CryptoFactory.isCryptoCom(type) && kc == null) {
            throw new NullPointerException("CComKeyContainer");
        }

        cryptoId = type.getId();
        this.keyContainer = kc;


        XmlElement el = new XmlElement(true);
        el.setName("Crypto");
        el.setAttribute("TYPE", cryptoId);
        // MK, MASKS, KEK and RAND are the parameter names fromXml looks up when it rebuilds the
        // container.
        if (keyContainer != null) {
            el.addChild(Utils.createParam("MK", Utils.bytesToHex(keyContainer.getMasterKey())));
            el.addChild(Utils.createParam("MASKS", Utils.bytesToHex(keyContainer.getMasks())));
            el.addChild(Utils.createParam("KEK", Utils.bytesToHex(keyContainer.getKEK())));
            el.addChild(Utils.createParam("RAND", Utils.bytesToHex(keyContainer.getRand())));
        }

        element = el;
    }

    /**
     * Keeps the id and element as given, with no checks and no key container, so configurations
     * this runtime cannot build are still passed through unchanged.
     */
    private CryptoConfig(String type, XmlElement element) {
        cryptoId = type;
        this.element = element;
    }

    /**
     * May return null when cryptoId came from an element whose type fromId does not know.
     */
    public final CryptoProviderType getCryptoType() {
        return CryptoProviderType.fromId(cryptoId);
    }

    public final String getCryptoId() {
        return cryptoId;
    }

    public final CComKeyContainer getKeyContainer() {
        return keyContainer;
    }

    public final XmlElement getElement() {
        return element;
    }

    /**
     * Accepts only an element named Crypto; for any other element the IllegalArgumentException
     * carries the element's text.
     */
    public static CryptoConfig fromXml(XmlElement el) {
        if (!"Crypto".equals(el.getName())) {
            throw new IllegalArgumentException(String.valueOf(el));
        }

        CryptoConfig result;
        CryptoProviderType type;
        String str = el.getStringAttribute("type");
        if ((type = CryptoProviderType.fromId(str)) == null) {
            // The ids agava and crc, in any letter case, become a STANDARD configuration with a
            // freshly built element; any other unknown id is kept raw.
            if ("agava".equalsIgnoreCase(str) || "crc".equalsIgnoreCase(str)) {
                result = new CryptoConfig(CryptoProviderType.STANDARD);
            } else {
                result = new CryptoConfig(str, el);
            }
        } else if (!CryptoFactory.isCryptoCom(type)) {
            result = new CryptoConfig(type);
        } else {
            // Reads the four hex parameters back into bytes; when CryptoCom is not allowed, the
            // element is kept as it is and no container is built.
            Properties p = Utils.collectParams(el);
            byte[] mk = Utils.hexToBytes(p.getProperty("MK"));
            byte[] masks = Utils.hexToBytes(p.getProperty("MASKS"));
            byte[] kek = Utils.hexToBytes(p.getProperty("KEK"));
            byte[] rand = Utils.hexToBytes(p.getProperty("RAND"));
            if (CryptoFactory.isAllowedCryptoCom()) {
                result = new CryptoConfig(type, new CComKeyContainer(mk, masks, kek, rand));
            } else {
                result = new CryptoConfig(str, el);
            }
        }
        return result;
    }

    /*
     * Keystore layout:
     *   salt (32) | header encrypted with password keys (72) | header MAC (4)
     *   | body encrypted with session keys | body MAC (4)
     * Header: session key (32) | iv (at 32) | MAC key (at 40).
     * Cipher mode 0 encrypts, 1 decrypts.
     */
    
    static boolean isValidKeystore(byte[] data, char[] password) {
        // Input shorter than 108 bytes (readHeader returns null) and a header MAC mismatch
        // (IOException) both count as invalid; the body is never checked.
        try {
            return readHeader(data, password) != null;
        } catch (IOException e) {
            return false;
        }
    }

    private static KeyMaterial readHeader(byte[] data, char[] password) throws IOException {
        // 108 is the smallest size that holds the salt (32), the encrypted header (72) and the
        // header MAC (4).
        if (data.length < 108) {
            return null;
        }

        byte[] salt = new byte[32];
        System.arraycopy(data, 0, salt, 0, 32);

        KeyMaterial passwordKeys = new KeyMaterial(salt, password);

        // Decrypts bytes 32 to 103 with keys derived from the salt and password; the plaintext is
        // parsed into session keys before its MAC at bytes 104 to 107 is checked.
        byte[] headerData = crypt(data, 32, 72, 1, passwordKeys);
        KeyMaterial keys = new KeyMaterial(headerData);

        byte[] headerMac = new byte[4];
        System.arraycopy(data, 104, headerMac, 0, 4);

        if (!Utils.equals(mac(headerData, 0, headerData.length, passwordKeys), headerMac)) {
            throw new IOException("Header checksum error");
        }

        return keys;
    }

    static byte[] decrypt(byte[] keystore, char[] password) throws IOException {

        KeyMaterial keys = readHeader(keystore, password);

        // The body must have at least one byte: a 120-byte keystore gives an 8-byte body at 108 to
        // 115 and its MAC at 116 to 119. Input under 108 bytes, for which readHeader returns null,
        // is also rejected here.
        if (keystore.length <= 112) {
            throw new IOException("Not keystore");
        }
        
        byte[] body = crypt(keystore, 108, keystore.length - 4 - 108, 1, keys);
        byte[] bodyMac = new byte[4];
        System.arraycopy(keystore, keystore.length - 4, bodyMac, 0, 4);
        if (!Utils.equals(mac(body, 0, body.length, keys), bodyMac)) {
            throw new IOException("Body checksum error");
        }
        
        return body;
    }

    static void encrypt(OutputStream stream, byte[] data, char[] password) throws IOException {

        // Salt and session keys both come from the fallback random generator, so each call yields
        // a different keystore for the same data and password.
        SecureRandomBase rndGen = CryptoFactory.getFallbackInstance().getRndGenerator();

        byte[] salt = new byte[32];
        rndGen.nextBytes(salt);
        KeyMaterial passwordKeys = new KeyMaterial(salt, password);
        KeyMaterial keys = new KeyMaterial(rndGen);

        stream.write(salt);

        byte[] headerData = constructHeader(keys);
        // MACs are computed over the plaintext header and body, which matches the checks
        // readHeader and decrypt make after decrypting.
        stream.write(crypt(headerData, 0, 72, 0, passwordKeys));
        stream.write(mac(headerData, 0, 72, passwordKeys));

        stream.write(crypt(data, 0, data.length, 0, keys));
        stream.write(mac(data, 0, data.length, keys));
        stream.flush();
    }

    /**
     * A cipher is fetched and initialised with the given mode on every call, so no cipher state
     * carries over between header and body.
     */
    private static byte[] crypt(byte[] data, int offset, int length, int mode, KeyMaterial keys) {
        GostCipher cipher = CryptoFactory.getFallbackInstance().getCipherOFB();
        cipher.init(mode, keys.encKey, keys.iv);
        return cipher.crypt(data, offset, length);
    }

    private static byte[] mac(byte[] data, int offset, int length, KeyMaterial keys) {
        CryptoEngine mac = CryptoFactory.getFallbackInstance().getMacEngine();
        mac.init(keys.macKey);
        mac.update(data, 0, length);
        return mac.doFinal();
    }

    /**
     * Places encKey at 0, iv at 32 and macKey at 40 within 72 bytes, the buffer readHeader
     * decrypts and hands to KeyMaterial.
     */
    private static byte[] constructHeader(KeyMaterial keys) {
        byte[] headerData = new byte[72];
        System.arraycopy(keys.encKey, 0, headerData, 0, keys.encKey.length);
        System.arraycopy(keys.iv, 0, headerData, 32, keys.iv.length);
        System.arraycopy(keys.macKey, 0, headerData, 40,
                keys.macKey.length);
        return headerData;
    }
}
