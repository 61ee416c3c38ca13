package com.melrinia.stubs.signer;

import com.melrinia.security.AbstractKeyStore;
import com.melrinia.security.KeyStoreManager;
import com.melrinia.security.gost.ByteUtils;
import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.GostHash;
import com.melrinia.signer.entities.KeyInfo;
import com.melrinia.signer.entities.KeystoreInfo;
import com.melrinia.signer.entities.KeystoreType;
import com.melrinia.signer.entities.SignData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

/**
 * Stand-in for the sessions of the native signer library MELRINIASignerJni (device-side, not part
 * of this build): the library's stand-in stubs/native/MELRINIASignerJni.c forwards 004's
 * signer.jni.Signer.openSession/closeSession and the Session members the ticker calls to these
 * static methods, which keep the sessions. A file key store is a key file in the program's own
 * format (007 KeyStoreManager's file key store): its PIN is the file's password, which opens it
 * for the rest of the session (set again, it needs no login); its keys are listed, one is chosen
 * by id or alias, its password taken, and the data signed as a detached CMS SignedData
 * (messageDigest and content type signed, GOST R 34.10-2001 over the reversed GOST R 34.11-94
 * hash, the signer named by the key's id, as the program's GostSignature builds it). Tokens are device-side: no HW_DEVICE key store is ever listed or opened. A failure
 * reaches the caller as the exception thrown here, as the library's does.
 */
public final class SignerHost {

    private static final Map<String, SignerHost> sessions = new HashMap<String, SignerHost>();
    private static int lastId;

    private final Map<URL, KeyStoreManager> opened = new HashMap<URL, KeyStoreManager>();
    private URL keystore;
    private KeyStoreManager keys;
    private String alias;

    private SignerHost() {
    }

    public static synchronized String openSession(boolean forceFirst) {
        String id = String.valueOf(++lastId);
        sessions.put(id, new SignerHost());
        return id;
    }

    public static synchronized void closeSession(String sessionId) {
        session(sessionId);
        sessions.remove(sessionId);
    }

    private static synchronized SignerHost session(String sessionId) {
        SignerHost session = sessions.get(sessionId);
        if (session == null) {
            throw new IllegalStateException("no signer session " + sessionId);
        }
        return session;
    }

    /** Key stores are named, not found: a key file by its path; tokens are device-side. */
    public static String[] getKeyStoreList(String sessionId, int type) {
        session(sessionId);
        return new String[0];
    }

    public static KeystoreInfo setKeystore(String sessionId, int type, String id, boolean create) throws Exception {
        SignerHost session = session(sessionId);
        File file = new File(id);
        if (type != KeystoreType.FILE_KEY_STORE.getCode() || create || !file.isFile()) {
            throw new IllegalArgumentException("no key store " + id);
        }
        session.forget();
        session.keystore = file.getAbsoluteFile().toURI().toURL();
        session.keys = session.opened.get(session.keystore);
        KeystoreInfo info = new KeystoreInfo();
        set(info, "id", id);
        set(info, "type", type);
        set(info, "loginRequired", session.keys == null); // the key file opens with its password
        set(info, "shortName", file.getName());
        return info;
    }

    public static void forgetKeystore(String sessionId) {
        session(sessionId).forget();
    }

    private void forget() {
        keystore = null;
        keys = null;
        alias = null;
    }

    /** Opens the key file with its password; a wrong one is refused. */
    public static void setPin(String sessionId, String pin) throws Exception {
        SignerHost session = session(sessionId);
        KeyStoreManager keys = new KeyStoreManager();
        try {
            keys.loadKeyStore(session.store(), pin.toCharArray());
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("wrong PIN of key store " + session.keystore.getPath(), e);
        }
        session.keys = keys;
        session.alias = null;
        session.opened.put(session.keystore, keys);
    }

    private URL store() {
        if (keystore == null) {
            throw new IllegalStateException("no key store set");
        }
        return keystore;
    }

    private KeyStoreManager keys() {
        if (keys == null) {
            throw new IllegalStateException("key store " + store().getPath() + " not opened: its PIN is not given");
        }
        return keys;
    }

    public static KeyInfo[] listKeys(String sessionId) throws Exception {
        SignerHost session = session(sessionId);
        List<KeyInfo> list = new ArrayList<KeyInfo>();
        for (Enumeration e = session.keys().listAliases(); e.hasMoreElements();) {
            list.add(session.keyInfo((String) e.nextElement()));
        }
        return list.toArray(new KeyInfo[0]);
    }

    private KeyInfo keyInfo(String alias) throws Exception {
        com.melrinia.security.KeyInfo entry = AbstractKeyStore.getInstance(store()).getKeyInfo(alias);
        KeyInfo info = new KeyInfo();
        set(info, "alias", entry.key_alias);
        set(info, "id", entry.key_id);
        set(info, "systemId", entry.system_id);
        set(info, "cryptoType", entry.crypto_type);
        set(info, "hasPassword", true);
        return info;
    }

    /** Chooses the key by its id (or alias, as the ticker's key panel passes it). */
    public static KeyInfo setKey(String sessionId, String id) throws Exception {
        SignerHost session = session(sessionId);
        for (Enumeration e = session.keys().listAliases(); e.hasMoreElements();) {
            String alias = (String) e.nextElement();
            if (alias.equals(id) || id.equals(session.keys.getKeyIdByAlias(alias))) {
                session.alias = alias;
                return session.keyInfo(alias);
            }
        }
        throw new IllegalArgumentException("no key " + id + " in " + session.keystore.getPath());
    }

    public static void setKeyPassword(String sessionId, String password) {
        SignerHost session = session(sessionId);
        if (session.alias == null) {
            throw new IllegalStateException("no key set");
        }
        session.keys().selectKey(session.alias, password.toCharArray());
    }

    /** A detached CMS SignedData over the data, signed by the chosen key. */
    public static byte[] cmsSign(String sessionId, SignData data) throws Exception {
        KeyStoreManager keys = session(sessionId).keys();
        GostHash digest = CryptoFactory.getInstance().getDigestEngine();
        digest.init(new byte[32]);
        digest.update(data.getData());
        byte[] hash = digest.doFinal();
        ByteUtils.reverseBlocks(hash, 0, hash, 0, hash.length, hash.length);
        PKCS9Attributes signed = new PKCS9Attributes(new PKCS9Attribute[] {
                new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID),
                new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, hash)});
        // KeyStoreManager.sign signs the reversed 34.11 hash of what it is given
        byte[] signature = keys.sign(signed.getDerEncoding());
        AlgorithmId digestId = new AlgorithmId(ObjectIdentifier.of("1.2.643.2.2.9"));
        SignerInfo signer = new SignerInfo(new X500Name(""), new BigInteger(keys.getKeyId()), digestId, signed,
                new AlgorithmId(ObjectIdentifier.of("1.2.643.2.2.3")), signature, null);
        PKCS7 cms = new PKCS7(new AlgorithmId[] {digestId},
                new ContentInfo(ContentInfo.DATA_OID, new DerValue(DerValue.tag_OctetString, new byte[0])),
                null, null, new SignerInfo[] {signer});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cms.encodeSignedData(out);
        return out.toByteArray();
    }

    /** The entities have no setters: their fields are filled from outside, as the library fills them. */
    private static void set(Object entity, String name, Object value) throws Exception {
        Field field = entity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(entity, value);
    }
}
