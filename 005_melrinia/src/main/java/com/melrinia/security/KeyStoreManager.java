/*
 * Wraps one keystore and drives the key and signing operations on it, holding the loaded store,
 * the selected key's info and the sign engine built for that key as shared state. A store must
 * first be set through loadKeyStore or initKeyStore. selectKey then opens a key and prepares the
 * engine, and only after that do the signing methods and most key queries work. Signing either
 * hashes the input with a shared digest engine and signs the digest, or, for GostSignature
 * engines, streams the data into a CMS signature. Key generation, storing, renaming and copying go
 * through the same store, and a few methods report environment flags.
 */
package com.melrinia.security;

import com.melrinia.security.ccom.CComGOST3410PrivateKey;
import com.melrinia.security.provider.ClassLeakScanner;
import com.melrinia.security.provider.CryptoException;
import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.CryptoProvider;
import com.melrinia.security.provider.DigestBase;
import com.melrinia.security.provider.FaultyCryptoException;
import com.melrinia.security.provider.ForbiddenCryptoException;
import com.melrinia.security.provider.GostHelper;
import com.melrinia.security.provider.GostSignature;
import com.melrinia.security.provider.KeyPairCrypto;
import com.melrinia.security.provider.ProviderProbe;
import com.melrinia.security.provider.SecureRandomBase;
import com.melrinia.security.provider.SignatureEngine;
import com.melrinia.security.provider.SystemFingerprint;
import com.melrinia.security.scard.CardFinder;
import com.melrinia.security.scard.TrustSign;
import com.melrinia.ui.ParamCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class KeyStoreManager {

    private KeyStoreBase keyStore;
    /**
     * Stays null until initKeyStore, openKeyStore or openKeyStoreForced sets it. It is passed to
     * the factory when building sign engines and key generators.
     */
    private KeyStoreLoader keyStoreSigner = null;
    private KeyInfo selectedKey;
    private SignatureEngine signEngine;
    private DigestBase digestEngine;
    private SecureRandomBase rndGenerator;
    private KeyPairCrypto keyGenerator;
    /**
     * Provider id captured when the generator is first created. storeGeneratedKey copies it into
     * the stored KeyInfo.
     */
    private String keyGeneratorProviderId;
    /**
     * True until selectKey decides it from the key's algorithm OID. While true, raw-digest signing
     * reorders the digest before signing.
     */
    private boolean signReversed = true;

    static { GostHelper.initialize(); }

    public KeyStoreManager() {
        // A CryptoException here is rethrown unchecked, so construction fails outright instead of
        // leaving digestEngine null.
        CryptoFactory factory = CryptoFactory.getInstance();
        try {
            digestEngine = factory.getDigestEngine();
        } catch (CryptoException impossible) {
            throw new RuntimeException(impossible);
        }
        // The digest engine is initialised once per manager and reused by every non-CMS signStream
        // call.
        digestEngine.init(new byte[32]);
    }

    public void loadKeyStore(URL url) throws IOException {
        keyStore = KeyStoreBase.getInstance(url);
        keyStore.loadFrom(url);
    }

    public void loadKeyStore(String path) throws IOException {
        loadKeyStore(new URL("file:///" + path));
    }

    public void initKeyStore(URL url, char[] pwd) throws IOException, ParseException {
        if (url == null) throw new IllegalArgumentException("null keystore url");
        keyStore = KeyStoreBase.getInstance(url);
        // Unlike loadKeyStore, this does not call loadFrom. It only builds the store object and a
        // KeyStoreLoader holding the password.
        keyStoreSigner = new KeyStoreLoader(keyStore, pwd);
    }

    public void initKeyStore(String path, char[] pwd) throws IOException, ParseException {
        initKeyStore(new URL("file:///" + path), pwd);
    }

    public Enumeration getKeyAliases() {
        if (keyStore == null) throw new IllegalStateException("keystore not loaded");
        return keyStore.aliases();
    }

    public Enumeration getKeyAliasesOfType() {
        if (keyStore == null) throw new IllegalStateException("keystore not loaded");
        return keyStore.keyIds();
    }

    public boolean containsAlias(String alias) {
        if (keyStore == null) throw new IllegalStateException("keystore not loaded");
        return keyStore.containsAlias(alias);
    }

    /**
     * Opens the key with the password and records its KeyInfo, then builds the sign engine.
     * CMS-capable engines are initialised with the key id, and others with plain initSign.
     */
    public void selectKey(String keyAlias, char[] pwd)
        throws FaultyCryptoException, ForbiddenCryptoException, CryptoException,
        IOException, ParseException {

        if (keyStore == null) throw new IllegalStateException("keystore not loaded");
        EncodedKeyView keyPair = keyStore.openKey(keyAlias, pwd);

        selectedKey = keyStore.getKeyInfo(keyAlias);

        GostAlgParams algParams = keyPair.getAlgParams();
        signReversed = ("1.2.643.2.2.19".equals(algParams.getOid())
            || "1.2.643.2.2.3".equals(algParams.getOid()));
        CryptoFactory factory = CryptoFactory.getInstance();

        // For this key class the key is stored back under the same info and password, and the
        // store is reopened before the sign engine is built.
        if (keyPair instanceof CComGOST3410PrivateKey) {
            KeyPairCrypto kpc = factory.getKeyGenerator(algParams);
            PublicKey ccomPuk = kpc.getPublic(keyPair);
            keyStore.storeKey(selectedKey, keyPair, pwd);
            openKeyStore(pwd);
        }

        // Passes the current keyStoreSigner, which is still null if only loadKeyStore has been
        // called.
        signEngine = factory.getSignEngine(algParams, keyStoreSigner);
        if (signEngine instanceof GostSignature) {
            GostSignature cms = (GostSignature) signEngine;
            cms.initCmsSign(keyPair, selectedKey.key_id);
        } else {
            signEngine.initSign(keyPair);
        }
    }

    public CryptoProvider getSignProvider() {
        if (selectedKey == null) throw new IllegalStateException("key not selected");
        return signEngine.getProvider();
    }

    public CryptoProvider getKeyGenProvider() {
        if (keyGenerator == null) throw new IllegalStateException("no key generator");
        return keyGenerator.getProvider();
    }

    public String getKeyId() {
        if (selectedKey == null) throw new IllegalStateException("key not selected");
        return selectedKey.key_id;
    }

    public URL getKeyStoreUrl() {
        return keyStore.getUrl();
    }

    public String getKeyAlias() {
        if (selectedKey == null) throw new IllegalStateException("key not selected");
        return selectedKey.key_alias;
    }

    public byte[] getHwDeviceSerial() {
        if (selectedKey == null) throw new IllegalStateException("key not selected");
        return selectedKey.hwDeviceSerial;
    }

    public String getKeyStoreId() {
        if (keyStore == null) throw new IllegalStateException("keystore not selected");
        if (keyStore instanceof TokenKeyStore) {
            TokenKeyStore tks = (TokenKeyStore) keyStore;

            StringBuffer buf = new StringBuffer();
            buf.append(tks.getChipType2());
            buf.append('-');
            buf.append(tks.getPackageName());
            return buf.toString();
        }
        return null;
    }

    public void removeKeyPassword(char[] password) {
        if (selectedKey == null) throw new IllegalStateException("key not selected");
        keyStore.changePassword(selectedKey.key_alias, password);
    }

    public void renameKey(String newAlias) {
        if (selectedKey == null) throw new IllegalStateException("key not selected");
        // Renaming to the current alias returns early. A different alias already in the store
        // raises IllegalArgumentException before anything changes.
        if (selectedKey.key_alias.equals(newAlias)) return;
        if (!keyStore.containsAlias(newAlias)) {
            keyStore.renameAlias(selectedKey.key_alias, newAlias);
            selectedKey.key_alias = newAlias;
        } else {
            throw new IllegalArgumentException("already contains key with alias " + newAlias);
        }
    }

    public void deleteKey() {
        if (selectedKey == null) throw new IllegalStateException("key not selected");
        // selectedKey stays set after removal, so getters still report the deleted alias.
        keyStore.removeAlias(selectedKey.key_alias);
    }

    /**
     * Stores the private key from the last generateKey, so it needs a prior generateKey and a
     * store whose format version is 2019. It then selects the new key and keeps the caller's
     * KeyInfo object as selectedKey.
     */
    public void storeGeneratedKey(KeyInfo keyInfo, char[] password) {
        if (!isStoreKeyAllowed())
            throw new RuntimeException("store key not allowed");
        keyInfo.crypto_type = keyGeneratorProviderId;
        keyInfo.ksURL = keyStore.getUrl();
        keyStore.storeKey(keyInfo, keyGenerator.getPrivate(), password);
        try {
            selectKey(keyInfo.key_alias, password);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Overwrites the KeyInfo that selectKey read from the store, so later renames update the
        // caller's object.
        selectedKey = keyInfo;
    }

    public void openKeyStore(char[] pwd) throws IOException, ParseException {
        if (keyStore == null) throw new IllegalStateException("no keystore");
        keyStore.loadKeyStore(keyStore.getUrl(), pwd);
        if (keyStoreSigner == null)
            keyStoreSigner = new KeyStoreLoader(keyStore, pwd);
    }

    public void openKeyStoreForced(char[] pwd) throws IOException, ParseException {
        if (keyStore == null) throw new IllegalStateException("no keystore");
        keyStore.open(keyStore.getUrl(), pwd);
        if (keyStoreSigner == null)
            keyStoreSigner = new KeyStoreLoader(keyStore, pwd);
    }

    public byte[] signData(byte[] data) throws IOException {
        return signStream(new ByteArrayInputStream(data));
    }

    /**
     * Synchronized because digestEngine and signEngine are shared, mutable state. signData reaches
     * this lock through its call here.
     */
    public synchronized byte[] signStream(InputStream in)  throws IOException {
        if (selectedKey == null) throw new IllegalStateException("key not selected");
        // Signing goes ahead only while the store reports isModified() as true. Otherwise an
        // IOException carrying the store's file part is thrown.
        if (!keyStore.isModified()) {
            URL url = keyStore.getUrl();
            throw new IOException("Invalid keystore: " + url.getFile());
        }
        byte[] digest;
        if (!(signEngine instanceof GostSignature)) {
            // The stream is read in 8192-byte chunks until read returns -1. A zero-length read
            // adds nothing but keeps the loop going.
            byte[] buf = new byte[0x2000]; // 8K block
            for (int len; 0 <= (len = in.read(buf));)
                digestEngine.update(buf, 0, len);
            digest = digestEngine.doFinal();
            // The digest length is given as both the total length and the block size, with source
            // and destination being the same array.
            if (signReversed)
                ParamCodec.reverseBlocks(digest, 0, digest, 0, digest.length, digest.length);
        } else {
            // GostSignature engines skip the local digest and get a plain CMS signature with no
            // SMS text.
            return cmsSignStream(in, null, false);
        }
        return signEngine.sign(digest);
    }

    public synchronized byte[] cmsSignData(byte[] data, String smsText, boolean addMsSign) throws IOException {
        return cmsSignStream(new ByteArrayInputStream(data), smsText, addMsSign);
    }

    public synchronized byte[] cmsSignStream(InputStream in, String smsText, boolean addMsSign)  throws IOException {
        if (selectedKey == null) throw new IllegalStateException("key not selected");
        if (!keyStore.isModified()) {
            URL url = keyStore.getUrl();
            throw new IOException("Invalid keystore: " + url.getFile());
        }
        if (!(signEngine instanceof GostSignature)) throw new UnsupportedOperationException();
        GostSignature cms = (GostSignature) signEngine;
        byte[] buf = new byte[0x2000]; // 8K block
        for (int len; 0 <= (len = in.read(buf));)
            cms.update(buf, 0, len);
        // With null smsText the result is an ordinary CMS signature. Any text requires the engine
        // to also be a TrustSign; otherwise UnsupportedOperationException is thrown after the data
        // has already been fed in.
        if (smsText == null) return cms.cmsSign();
        if (!(signEngine instanceof TrustSign)) throw new UnsupportedOperationException();
        TrustSign trust = (TrustSign) signEngine;
        return trust.cmsSign(smsText, addMsSign);
    }

    /**
     * Builds a separate store object for the url without calling loadFrom and answers with
     * isKeyProtected. A null instance gives false.
     */
    public boolean containsKeyAlias(URL url, String alias) {
        KeyStoreBase keyStoreBase = KeyStoreBase.getInstance(url);
        if (keyStoreBase == null) return false;
        return keyStoreBase.isKeyProtected(alias);
    }

    public boolean isUserPinSet2(URL url) {
        // Only URLs whose protocol is "mskey" (case-insensitive) reach the card finder; every
        // other URL gives false.
        if ("mskey".equalsIgnoreCase(url.getProtocol())) {
            CardFinder finder = CardFinder.getInstance();
            return finder.isUserPinSet(url);
        }
        return false;
    }

    public boolean isTrustSignSupported2(URL url) {
        if ("mskey".equalsIgnoreCase(url.getProtocol())) {
            CardFinder finder = CardFinder.getInstance();
            return finder.isTrustSignSupported(url);
        }
        return false;
    }

    public boolean checkByte(byte value) {
        if (keyStore == null) return false;
        if (!(keyStore instanceof TokenKeyStore)) return false;
        TokenKeyStore tks = (TokenKeyStore) keyStore;
        // Returns whatever setTrustSignFontSize reports. Non-token stores, or no store at all,
        // give false without calling it.
        return tks.setTrustSignFontSize(value);
    }

    public void nextRandomBytes(byte[] buf) throws CryptoException {
        // The random generator is created on first use and cached for later calls.
        if (rndGenerator == null)
            rndGenerator = CryptoFactory.getInstance().getRndGenerator();
        rndGenerator.nextBytes(buf);
    }

    public void generateKey(byte[] password)
        throws FaultyCryptoException, ForbiddenCryptoException, CryptoException {
        generateKey(password, "id-GostR3410-2001-TestParamSet");
    }

    public void generateKey(byte[] password, String paramsName)
        throws FaultyCryptoException, ForbiddenCryptoException, CryptoException {
        // The generator is built only on the first call. Later calls reuse it, so paramsName
        // affects only that first call.
        if (keyGenerator == null) {
            GostAlgParams spec = GostOids.getAlgorithmParams(paramsName);
            keyGenerator =
                CryptoFactory.getInstance().getKeyGenerator(spec, keyStoreSigner);

            keyGeneratorProviderId = keyGenerator.getProvider().getId();
        }
        keyGenerator.init(password);
        keyGenerator.generate();
    }

    public PublicKey getGeneratedPublicKey() {
        if (keyGenerator == null) throw new IllegalStateException("no key generator");
        return keyGenerator.getPublic();
    }

    /**
     * Builds a fresh key generator for the stored entry's parameters and derives the public key
     * from the entry's attached key-pair view.
     */
    public PublicKey getPublicKey()
        throws FaultyCryptoException, ForbiddenCryptoException, CryptoException {
        if (selectedKey == null) throw new IllegalStateException("key not selected");
        KeyEntry entry = keyStore.getEntry(selectedKey.key_alias);
        EncodedKeyView ekv = entry.getKeyPair();
        GostAlgParams spec = ekv.getAlgParams();
        KeyPairCrypto keyGen =
            CryptoFactory.getInstance().getKeyGenerator(spec, keyStoreSigner);
        return keyGen.getPublic(ekv);
    }

    /**
     * The copy shares, rather than clones, the store object and the selected KeyInfo. Sign engine,
     * signer, generator and random source start fresh in the new manager.
     */
    public KeyStoreManager copyManager() {
        KeyStoreManager manager = new KeyStoreManager();
        manager.keyStore = this.keyStore;
        manager.selectedKey = this.selectedKey;
        return manager;
    }

    public void copyKeyTo(KeyStoreManager dstManager) {
        if (selectedKey == null) throw new IllegalStateException("key not selected");
        // Copying is refused when either the source or the destination store uses the mskey
        // protocol, and also when the destination's format does not allow storing.
        if ("mskey".equalsIgnoreCase(keyStore.getUrl().getProtocol())
            || "mskey".equalsIgnoreCase(dstManager.keyStore.getUrl().getProtocol()))
            throw new RuntimeException("copy key not allowed");
        if (!dstManager.isStoreKeyAllowed()) throw new RuntimeException("copy key not allowed");
        dstManager.keyStore.putEntry(keyStore.getEntry(selectedKey.key_alias));
    }

    /**
     * Drops only the engine, selection and store references. keyStoreSigner, the key generator and
     * the digest engine stay in place.
     */
    public void close() {
        signEngine = null;
        selectedKey = null;
        keyStore = null;
    }

    public static List<String> listProviders() {
        return KeyStoreBase.getSupportedTypes();
    }

    public static List<String> listTokens2() {
        CardFinder finder = CardFinder.getInstance();
        return finder.listTokens();
    }

    public String getKeyIdOf(String alias) {
        if (keyStore == null) throw new IllegalStateException("keystore not loaded");
        KeyInfo info = keyStore.getKeyInfo(alias);
        return info.key_id;
    }

        public boolean isStoreKeyAllowed() {
        if (keyStore == null) return false;
        // Only a format version of exactly 2019 permits storing. Any other version, or no store,
        // gives false.
        if (keyStore.getFormatVersion() == 2019) return true;
        return false; // Cохранение ключей невозможно.
    }

    public int getSystemId() {
        if (selectedKey == null) throw new IllegalStateException("key not selected");
        return selectedKey.system_id;
    }

    /**
     * File-protocol stores pass their path to the fingerprint. Other protocols pass null alongside
     * the same properties.
     */
    public String getProperty(Properties props) {
        String f = SystemFingerprint.fingerprint(
            "file".equals(keyStore.getUrl().getProtocol())
                ? keyStore.getUrl().getPath() : null
            , props);
        return f;
    }

    public String getVendorInfo() {
        String vendor = System.getProperty("java.vendor");

        // Идентификатор ключа и системы. Пока не используем.
        String keyId = "";
        if (selectedKey != null)
            keyId = "[" + selectedKey.key_id + '@'
                + selectedKey.system_id + "] ";
        // The environment flags get 0x08 when the leak report is non-empty and 0x10 when the
        // Windows jar report is non-empty. For example, both reports non-empty with environment
        // flags 0 and N = 0 give "T24.0-" followed by the vendor.
        int T = SystemFingerprint.getEnvironmentFlags();
        String leaks = ClassLeakScanner.buildLeakReport();
        if (leaks.length() != 0)
            T |= 0x08;
        leaks = ProviderProbe.findWindowsJarReport();
        if (leaks.length() != 0) {
            T |= 0x10;
        }
        int N = ProviderProbe.checkClassAvailability();
        // В нормальном случае передаем только vendor.
        if (T == 0 && N == 0)
            return vendor;
        return "T" + T + '.' + N + '-' + vendor;
    }

    /**
     * Uses the same checks as getVendorInfo, but a non-zero class-availability result is folded in
     * as bit 0x20 rather than reported separately. Only the combined flag value is returned.
     */
    public int getFlags() {
        int T = SystemFingerprint.getEnvironmentFlags();
        String leaks = ClassLeakScanner.buildLeakReport();
        if (leaks.length() != 0)
            T |= 0x08;
        leaks = ProviderProbe.findWindowsJarReport();
        if (leaks.length() != 0)
            T |= 0x10;
        int N = ProviderProbe.checkClassAvailability();
        if (N != 0)
            T |= 0x20;
        return T;
    }

    /**
     * Calls save on a store object built for the url without loading it first.
     */
    public static void clearKeyStore(URL url) throws IOException {
        KeyStoreBase.getInstance(url).save();
    }

}
