/*
 * Reads and writes a password-protected key store whose entries hold encrypted private keys. load
 * looks at the first bytes of the stream to pick a format version. It then decrypts the rest of
 * the stream with a password-derived key, using the cipher that matches that version. Finally it
 * parses either a fixed line layout (version 11) or an XML tree of KeyEntry nodes into the
 * inherited entries map. storeKey encrypts a key blob under a hash of key id plus password, and
 * openKey reverses this, choosing the cipher from the store and blob versions. formatVersion is
 * set by load and read later by openKey and store.
 */
package com.melrinia.security;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.ui.ParamCodec;
import com.melrinia.util.XmlElement;
import com.melrinia.security.ccom.CComGOST3410PrivateKey;
import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.CryptoProviderType;
import com.melrinia.security.provider.DigestBase;
import com.melrinia.security.provider.ForbiddenCryptoException;
import com.melrinia.security.provider.GostCipher;
import com.melrinia.security.provider.GostEngineFactory;
import com.melrinia.security.provider.GostParameterSpec;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.Enumeration;

public final class CipherParams2 extends KeyStoreBase {

    @Override
    public final void loadFrom(URL location) {
        // Only records the location; nothing is read, so the entries stay as they are until load
        // runs.
        this.location = location;
    }

    @Override
    public final void loadFromWithPassword(URL location, char[] password) throws IOException, ParseException {
        super.location = location;
        InputStream in = location.openConnection().getInputStream();

        try {
            // The connection stream is closed in the finally block even when parsing throws.
            load(in, password);
        } finally {
            in.close();
        }
    }

    /**
     * Returns without reading when in is null, leaving entries and formatVersion untouched;
     * otherwise it consumes the whole stream but does not close it.
     */
    public final void load(InputStream in, char[] password) throws IOException, ParseException {
        if (in == null) {
            return;
        }

        // A pushback capacity of 108 matches the largest header unread below, so those bytes can
        // be put back before the body is read.
        PushbackInputStream pb = new PushbackInputStream(in, 108);

        byte[] version = new byte[8];
        // Keeps reading until 8 bytes are filled or the stream ends; a short stream leaves the
        // tail of version as zero bytes, so none of the exact matches below succeed and the
        // 108-byte check decides.
        for (int i = 0, len = 0; i < 8 && (len = pb.read(version, i, 8 - i)) >= 0; i += len) {
            // read the magic version number: bytes [0,8)
        }

        int fileVersion;

        if (((version[0] == '1') && (version[1] == '1') && (version[2] == 13 || version[2] == 10) && (version[3] == 10 || Character.isDigit((char) version[3])) && Character.isDigit((char) version[4]) && Character.isDigit((char) version[5]) && Character.isDigit((char) version[6]) && Character.isDigit((char) version[7]))) {

            fileVersion = 11;
            // The first bytes of this format already belong to the line-based body, so they are
            // pushed back and read again.
            pb.unread(version); // rewind

        } else if (((version[0] == 'i') && (version[1] == '|') && (version[2] == 11) && (version[3] & 0xff) == 0x88 && (version[4] & 0xff) == 0xd3 && (version[5] == '-') && (version[6] == 'd') && (version[7] & 0xff) == 0x9a)) {
            fileVersion = 201;
            // For 201 the 8 bytes are pushed back so they are decrypted together with the rest of
            // the body.
            pb.unread(version); // rewind

        } else if (((version[0] == 'i') && (version[1] == 'B') && (version[2] == 'K') && (version[3] == 'S') && (version[4] == 2) && (version[5] == 0) && (version[6] == 6) && (version[7] == 0))) {
            // For 206 and 2013 the 8-byte signature is not unread, so only the bytes after it are
            // decrypted.
            fileVersion = 206;
            // keystore version 2.006
        } else if (((version[0] == 'i') && (version[1] == 'B') && (version[2] == 'K') && (version[3] == 'S') && (version[4] == 2) && (version[5] == 0) && (version[6] == 19) && (version[7] == 0))) {
            fileVersion = 2013; // keystore version 2.013
        } else {
            // read the rest of the magic version number: bytes [8,108)
            byte[] header = new byte[108];
            // Any other header is checked as a whole 108-byte block, so the first 8 bytes already
            // read are copied in front.
            System.arraycopy(version, 0, header, 0, 8);

            for (int i = 8, len = 0; i < 108 && (len = pb.read(header, i, 108 - i)) >= 0; i += len) {
            }

            // The check receives the password as well as the header; a false result rejects the
            // stream with a ParseException at offset 0.
            if (!CryptoConfig.isValidKeystore(header, password)) {
                throw new ParseException("Not keystore.", 0);
            }

            fileVersion = 2019;

            // All 108 bytes are pushed back, so CryptoConfig.decrypt receives the header along
            // with the body.
            pb.unread(header);
        }

        // The remainder is buffered entirely in memory because each cipher below works on one
        // array.
        byte[] readBuffer = new byte[1024];
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
        while (true) {
            int n = pb.read(readBuffer);
            if (n < 0) {
                break;
            }

            os.write(readBuffer, 0, n);
        }

        // Lets decrypt the data
        byte[] chunkdata = os.toByteArray();

        // В зависимости от версии используем разные способы расшифрования
        if (fileVersion == 2019) {
            chunkdata = CryptoConfig.decrypt(chunkdata, password);
        } else if (fileVersion == 201) {
            // The store-wide key is derived with a null key id, which hashPassword turns into an
            // empty prefix, so it depends on the password alone.
            byte[] pwdHash = derivePasswordKey(null, password);

            GostCtrCipher cipher = new GostCtrCipher(GOST28147CipherParams.DEFAULT_1);
            cipher.init(pwdHash, DEFAULT_IV);

            // CTR processes the buffer in place, overwriting the ciphertext with plaintext.
            cipher.processBytes(chunkdata, 0, chunkdata, 0, chunkdata.length);
        } else if (fileVersion != 11 && fileVersion != 2019) {
            // Reached for 206 and 2013; version 11 bodies are not decrypted and are read as they
            // are.
            byte[] pwdHash = derivePasswordKey(null, password);

            // Теперь по версии определимся методом шифрования
            GostCipher cipher;
            if (fileVersion >= 206) {
                cipher = createOfbCipher(pwdHash);
            } else {
                cipher = CryptoFactory.getInstance().getCipherOFB18();
                cipher.init(0, pwdHash, DEFAULT_IV);
            }

            // Дешифрование
            cipher.crypt(chunkdata, 0, chunkdata, 0, chunkdata.length);
        }

        BufferedReader data;
        // Formats from 206 upward are decoded as UTF-8 to match the writer in store; older formats
        // use the platform default charset.
        if (fileVersion >= 206) {
            data = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(chunkdata), "UTF8"));
        } else {
            data = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(chunkdata)));
        }

        if (fileVersion == 11) {
            // Version 11 layout: one skipped line, then alias, container name and hex key data,
            // then four ignored lines; for example lines "x","A","C","0A1B" give an entry keyed
            // "C" with key_id "A".
            data.readLine();

            String alias = data.readLine();
            String container_name = data.readLine();
            String pinCode = data.readLine(); // данные ключа

            byte[] encPrivKey = ParamCodec.fromHexString(pinCode);

            data.readLine();
            data.readLine();
            data.readLine();
            data.readLine();

            KeyInfo info = new KeyInfo();
            info.system_name = container_name;
            info.key_id = alias;
            // The container name becomes key_alias and thus the map key, while the alias from the
            // file becomes key_id, the prefix hashed with the password in openKey.
            info.key_alias = container_name;

            // Entries of this format are always tied to the STANDARD provider and the default GOST
            // parameters.
            KeyEntry k = new KeyEntry(info, new CryptoConfig(CryptoProviderType.STANDARD), 
                    encPrivKey, GostParameterSpec.getDefault());

            this.entries.put(info.key_alias, k);
        } else {
            readKeys(data);
        }

        // Set only after parsing succeeds; if anything above throws, formatVersion keeps its
        // previous value.
        formatVersion = fileVersion;
    }

    @Override
    public final void changePassword(String alias, char[] password) {
        KeyEntry info = this.getEntry(alias);

        // The entry must already hold a decrypted key, which openKey or storeKey caches on it.
        EncodedKeyView privkey = info.getKeyPair();
        if (privkey == null) {
            throw new IllegalStateException("key not selected");
        }

        KeyInfo kinfo = info.getKeyInfo();
        // storeKey replaces the map entry under the same alias with a newly encrypted one.
        storeKey(kinfo, privkey, password);
    }

    @Override
    public final void storeKey(KeyInfo info, EncodedKeyView privkey, char[] password) {
        // All five fields are required: key_id salts the password hash, key_alias is the map key
        // and crypto_type selects the provider.
        if (info == null) {
            throw new NullPointerException("key info");
        }
        if (info.system_name == null) {
            throw new NullPointerException("system name");
        }
        if (info.key_id == null) {
            throw new NullPointerException("key id");
        }
        if (info.key_alias == null) {
            throw new NullPointerException("key alias");
        }
        if (info.crypto_type == null) {
            throw new NullPointerException("crypto type");
        }

        // Works on a copy, so later changes to the caller's KeyInfo do not reach the stored entry.
        info = info.copy();

        // encrypt the key before store it
        byte[] pwdHash = derivePasswordKey(info.key_id, password);
        byte[] encodedKey = privkey.getEncoded();

        // openKey's OFB branch derives the same key from key_id and password to reverse this.
        GostCipher cipher = createOfbCipher(pwdHash);
        byte[] encryptedKey = cipher.crypt(encodedKey);

        // Create the entry
        CryptoProviderType type = CryptoProviderType.fromId(info.crypto_type);
        // An unknown provider id throws here, before the map is changed.
        if (type == null) {
            throw new RuntimeException("Неподдерживаемый тип СКЗИ: " + info.crypto_type);
        }

        CryptoConfig cs;
        // CryptoCom keys keep their key container in the config, and openKey rebuilds the key with
        // it.
        if (privkey instanceof CComGOST3410PrivateKey) {
            CComGOST3410PrivateKey rawkey = (CComGOST3410PrivateKey) privkey;
            cs = new CryptoConfig(type, rawkey.getKeyContainer());
        } else {
            cs = new CryptoConfig(type);
        }

        KeyEntry entry = new KeyEntry(info, cs, encryptedKey, privkey.getAlgParams());
        // The clear key is cached on the entry, so changePassword can re-encrypt it without
        // calling openKey.
        entry.setKeyPair(privkey);

        this.entries.put(info.key_alias, entry);
    }

    // Returns true when an entry with the given alias exists
    @Override
    public final boolean isKeyProtected(String alias) {
        KeyEntry keyEntry = getEntry(alias);
        if (keyEntry != null) {
            return true;
        }

        return false;
    }

    @Override
    public final EncodedKeyView openKey(String alias, char[] password) throws ForbiddenCryptoException {
        KeyEntry keyEntry = this.getEntry(alias);

        // An entry without a provider cannot be opened: a known type raises
        // ForbiddenCryptoException carrying it, and an unknown id raises a RuntimeException.
        if (!keyEntry.isCryptoSet()) {
            String cryptoType = keyEntry.getKeyInfo().crypto_type;
            CryptoProviderType type = CryptoProviderType.fromId(cryptoType);
            if (type == null) {
                throw new RuntimeException("Неподдерживаемый тип СКЗИ: " + cryptoType);
            }

            throw new ForbiddenCryptoException(type);
        }

        KeyInfo info = keyEntry.getKeyInfo();
        byte[] ek = keyEntry.getEncoded();

        int keyblobVersion = keyEntry.getVersion();

        GostCipher cipher = null;

        // Format-11 stores, or version-201 blobs with test-set parameters, use ECB with a
        // getDigest18 hash; other 201 blobs use CTR; 206 and later use OFB; anything else throws
        // "format.blob", for example "2013.150".
        if (formatVersion == 11 || (keyblobVersion == 201 && keyEntry.getAlgorithm().isTestSet())) {
            byte[] hash = hashPassword(info.key_id, password, CryptoFactory.getInstance().getDigest18());

            cipher = new GostEcbCipher(this);
            cipher.init(1, hash, DEFAULT_IV);
        } else {
            if (keyblobVersion == 201) {
                byte[] pwdHash = derivePasswordKey(info.key_id, password);

                GostCtrCipher ctrCipher = new GostCtrCipher(GOST28147CipherParams.DEFAULT_1);
                ctrCipher.init(pwdHash, DEFAULT_IV);

                byte[] output = new byte[ek.length];
                // CTR output goes to a separate array and cipher stays null, so the crypt step
                // below is skipped for this case.
                ctrCipher.processBytes(ek, 0, output, 0, output.length);

                ek = output;
            } else {
                if (keyblobVersion >= 206) {
                    byte[] pwdHash = derivePasswordKey(info.key_id, password);
                    cipher = createOfbCipher(pwdHash);
                } else {
                    throw new RuntimeException(formatVersion + "." + keyblobVersion);
                }
            }
        }

        if (cipher != null)
        {
            ek = cipher.crypt(ek);
        }

        GostAlgParams algParams = keyEntry.getAlgorithm();

        CryptoConfig cs = keyEntry.getCrypto();
        CryptoProviderType type = cs.getCryptoType();

        EncodedKeyView privkey;
        // The provider type in the entry's config picks the key class; CryptoCom types reuse the
        // stored key container.
        if (CryptoFactory.isCryptoCom(type)) {
            privkey = new CComGOST3410PrivateKey(algParams, ek, cs.getKeyContainer());
        } else if (type == CryptoProviderType.STANDARD) {
            privkey = GostEngineFactory.createContext(algParams, ek);
        } else {
            throw new ForbiddenCryptoException(type, "Неподдерживаемый тип СКЗИ: " + type);
        }

        // Cached so changePassword can re-encrypt the key later.
        keyEntry.setKeyPair(privkey);

        return privkey;
    }

    @Override
    public final void loadKeyStore(URL location, char[] password) throws IOException {
        this.location = location;
        // Writes the current entries to the file path of location, creating or truncating it; the
        // stream is closed even if store throws.
        OutputStream out = new FileOutputStream(location.getFile());

        try {
            store(out, password);
        } finally {
            out.close();
        }
    }

    public final void store(OutputStream outStream, char[] password) throws IOException {
        XmlElement xmlTree;
        
        xmlTree = new XmlElement(true);        
        xmlTree.setName("KeyStore");
        // The XML always carries Version 2.013, whatever formatVersion was loaded.
        xmlTree.setAttribute("Version", "2.013");
        
        Enumeration entries = this.entries.elements();
        while (entries.hasMoreElements()) {
            KeyEntry entry = (KeyEntry) entries.nextElement();
            xmlTree.addChild(entry.toXml());
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Сохраняем в кодировке UTF8
        OutputStreamWriter osw = new OutputStreamWriter(bos, "UTF8");
        xmlTree.write(osw);
        osw.close();

        // Unless loaded as 2019, the output is the 8-byte signature that load maps to 2013, then
        // the OFB-encrypted XML under the password-only key; a store loaded as 2019 is
        // re-encrypted through CryptoConfig and keeps that format.
        if (formatVersion != 2019) {
            // signature
            outStream.write('i');
            outStream.write('B');
            outStream.write('K');
            outStream.write('S');

            // version 2.013
            outStream.write(0x2);
            outStream.write(0x0);
            outStream.write(0x13);
            outStream.write(0x0);

            byte[] pwdHash = derivePasswordKey(null, password);

            GostCipher cipherofb = createOfbCipher(pwdHash);

            byte[] enc_data = cipherofb.crypt(bos.toByteArray());

            outStream.write(enc_data);
        } else {
            CryptoConfig.encrypt(outStream, bos.toByteArray(), password);
        }

        // Flushes but leaves closing the stream to the caller.
        outStream.flush();
    }

    @Override
    public final void save() {
        throw new IllegalArgumentException("create cryptopro container not supported");
    }

    /**
     * One fixed IV is shared by every cipher here; load and store must agree on it to read back
     * what was written.
     */
    private static final byte[] DEFAULT_IV = new byte[] { 'Z', 'Z', 'Z', 'Z', 'Z', 'Z', 'Z', 'Z' };

    private static byte[] derivePasswordKey(String keyid, char[] password) {
        // Always uses the fallback provider's digest, unlike the format-11 path in openKey, which
        // uses getDigest18.
        DigestBase digest = CryptoFactory.getFallbackInstance().getDigestEngine();
        return hashPassword(keyid, password, digest);
    }

    private static GostCipher createOfbCipher(byte[] pwdHash){
        // A fresh cipher is built per call, so each blob's keystream starts from the IV.
        GostCipher cipher = CryptoFactory.getFallbackInstance().getCipherOFB();
        cipher.init(0, pwdHash, DEFAULT_IV);
        return cipher;
    }

    /**
     * Hashes the key id characters followed by the password characters, treating null as empty;
     * key id "k1" and password "pw" hash the sequence k,1,p,w.
     */
    private static byte[] hashPassword(String keyid, char[] password, DigestBase digest) {
        if (keyid == null) {
            keyid = new String("");
        }
        if (password == null) {
            password = new char[0];
        }

        char[] prefix = keyid.toCharArray();

        // Hash of the key id followed by the password
        char[] hash_string = new char[prefix.length + password.length];

        for (int i = 0; i < prefix.length; ++i) {
            hash_string[i] = prefix[i];
        }

        for (int i = 0; i < password.length; ++i) {
            hash_string[i + prefix.length] = password[i];
        }

        digest.init(new byte[32]);
        digest.update(ParamCodec.toBytes(hash_string));
        return digest.doFinal();
    }

    /**
     * Each child of the root element becomes one KeyEntry keyed by key_alias, so a duplicate alias
     * overwrites the earlier entry; each entry records this store's location in ksURL.
     */
    private void readKeys(BufferedReader data) throws IOException, ParseException {
        XmlElement tree = new XmlElement(true);
        tree.parse(data);

        Enumeration elements = tree.getChildren();
        while (elements.hasMoreElements()) {
            XmlElement node = (XmlElement) elements.nextElement();
            KeyEntry ke = new KeyEntry();
            ke.fromXml(node);

            KeyInfo info = ke.getKeyInfo();
            info.ksURL = this.location;

            this.entries.put(info.key_alias, ke);
        }
    }

    @Override
    public final boolean isModified() {
        // Returns true whenever location can be opened, without comparing contents; any failure,
        // including a null location, prints the stack trace and returns false.
        InputStream in = null;
        
        try {
            in = location.openStream();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }

        return true;
    }
}
