package com.melrinia.security;

import com.melrinia.security.gost.CardFinder;
import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.GostSignerBase;
import com.melrinia.security.gost.SoftGost3410Signer;
import com.melrinia.security.gost.GostCmsSigner;
import com.melrinia.security.gost.GostKeyHandler;
import com.melrinia.security.gost.GostKeyInfo;
import com.melrinia.security.gost.StreamSigner;
import com.melrinia.security.gost.RandomSource;
import com.melrinia.security.gost.MultiSoftGostSigner;
import com.melrinia.security.gost.GostHash;
import com.melrinia.security.gost.ByteUtils;
import com.melrinia.security.gost.EmptyHolder;
import com.melrinia.security.gost.GostKeyPairGenerator3;
import com.melrinia.security.gost.GostContainerDetector;
import com.melrinia.security.gost.GostPrivateKey2;
import com.melrinia.security.gost.GostKeyInfo2;
import com.melrinia.security.gost.ObjectInspector;
import com.melrinia.security.provider.CryptoProviderType;
import com.melrinia.security.provider.FaultyCryptoException;
import com.melrinia.security.provider.ProviderProbe;
import com.melrinia.security.provider.SystemFingerprint;
import com.melrinia.security.token.TokenKeyStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 *  Класс по управлению хранилищем ключей.
 * @see com.melrinia.security.AbstractKeyStore
 * Все операции подписи осуществляются через {@link com.melrinia.security.gost.GostSignerBase}.
 * Режим определяется по умолчанию {@link CryptoFactory#getInstance()} или через
 * функцию {@link CryptoFactory#useInstance(String)} для загруженного ключа.
 * Функция {@link #signWithParams} работает только с потоковыми механизмами подписи, для остальных
 * используется функция {@link #sign}, которая подписывает хэш данных.
 */
public class KeyStoreManager {

    static {
        // принудительная инициализация вспомогательного класса
        EmptyHolder.noop();
    }

    /**
     * Null until one of the loadKeyStore overloads runs; most methods below throw
     * IllegalStateException while it is null, and close() resets it to null.
     */
    private AbstractKeyStore keyStore;
    /**
     * The PIN the store was last opened or saved with; selectKey saves the store with it.
     */
    private char[] keyStorePin;
    private KeyInfo currentKey;

    private GostSignerBase signEngine;
    private GostHash digestEngine;
    private RandomSource rndGenerator;
    private GostKeyHandler keyGenerator;
    /**
     * True by default, so the digest is reversed before signing unless selectKey has cleared it
     * for an algorithm outside the two OIDs it checks.
     */
    private boolean reverseOutput = true;
    private String cryptoType;
    /**
     * конструктор без параметров
     */
    public KeyStoreManager() {
        // The digest engine comes from whichever crypto instance is current at construction;
        // selectKey switching CryptoFactory later does not replace it, so sign() hashes with this
        // engine.
        digestEngine = CryptoFactory.getInstance().getDigestEngine();
        // Initialised with a 32-byte all-zero array; every instance, including those made by
        // copy(), starts its digest from this same state.
        digestEngine.init(new byte[32]);
    }

    /**
     * загружает существующее или создает новое хранилище ключей
     * @param url адрес хранилища
     * @exception IOException если возникла ошибка ввода-вывода при создании или загрузке ключей
     */
    public void loadKeyStore(URL url) throws IOException {
        keyStore = AbstractKeyStore.getInstance(url);
        keyStore.load(url);
        keyStorePin = null;
    }

    /**
     * загружает существующее или создает новое хранилище ключей
     * @param url адрес хранилища (в формате file:///path )
     * @exception IOException если возникла ошибка ввода-вывода при создании или загрузке ключей
     */
    public void loadKeyStore(String url) throws IOException {
        loadKeyStore(new URL("file:///" + url));
    }

    /**
     * загружает существующее хранилище ключей, защищенное паролем
     * @param url адрес хранилища
     * @param userPin пароль хранилища
     * @exception IOException если возникла ошибка ввода-вывода при создании или загрузке ключей
     */
    public void loadKeyStore(URL url, char[] userPin) throws IOException, ParseException {
        if (url == null) {
            throw new IllegalArgumentException("null keystore url");
        }
        keyStore = AbstractKeyStore.getInstance(url);
        // Unlike loadKeyStore(URL), this overload rejects a null URL up front, before getInstance
        // is called.
        keyStore.loadProtected(url, userPin);
        keyStorePin = userPin;
    }

    /**
     * загружает существующее хранилище ключей, защищенное паролем
     * @param url адрес хранилища (в формате file:///path )
     * @param userPin пароль хранилища
     * @exception IOException если возникла ошибка ввода-вывода при создании или загрузке ключей
     */
    public void loadKeyStore(String url, char[] userPin) throws IOException, ParseException {
        loadKeyStore(new URL("file:///" + url), userPin);
    }

    /**
     * получить псевдонимы ключей
     * @return Enumeration набор String - псевдонимов ключей
     */
    public Enumeration listAliases() {
        if (keyStore == null) {
            throw new IllegalStateException("keystore not loaded");
        }
        return keyStore.keyAliases();
    }

    /**
     * получить идентификаторы ключей
     * @return Enumeration набор String - идентификаторов ключей
     */
    public Enumeration listEntries() {
        if (keyStore == null) {
            throw new IllegalStateException("keystore not loaded");
        }
        return keyStore.keyIds();
    }

    /**
     * получить признак наличия ключа в хранилище
     * @param keyAlias псевдоним ключа
     * @return boolean true, если хранилище ключей содержит ключ, определяемый псевдонимом
     */
    public boolean containsAlias(String keyAlias) {
        if (keyStore == null) {
            throw new IllegalStateException("keystore not loaded");
        }
        return keyStore.containsAlias(keyAlias);
    }

    /**
     * выбирает ключ для дальнейших операций с ним
     * @param keyAlias псевдоним ключа
     * @param userPin пароль для доступа к закрытому ключу в хранилище
     */
    public void selectKey(String keyAlias, char[] userPin) {
        if (keyStore == null) {
            throw new IllegalStateException("keystore not loaded");
        }
        // recoverKey runs before getKeyInfo and before any field is set; if it throws, the key
        // that was selected before stays selected.
        GostKeyBase key = keyStore.recoverKey(keyAlias, userPin);
        KeyInfo keyInfo = keyStore.getKeyInfo(keyAlias);

        currentKey = keyInfo;
        AlgParamSpec params = key.getParamSpec();
        // Reversal stays on only for these two algorithm OIDs and is recomputed on every
        // selection, so it never carries over from an earlier key.
        reverseOutput = "1.2.643.2.2.19".equals(params.getAlgorithmOID()) || "1.2.643.2.2.3".equals(params.getAlgorithmOID());
        // The sign engine depends on the key class and, for GostKeyInfo2, on trust-sign support
        // and the algorithm OID; the order of these checks decides which signer wins.
        if (key instanceof GostKeyInfo2) {
            if (keyInfo.isTrustSignSupported) {
                signEngine = new GostCmsSigner();
            } else if (!"1.2.643.7.1.1.1.2".equals(params.getAlgorithmOID()) && !"1.2.643.7.1.1.1.1".equals(params.getAlgorithmOID())) {
                signEngine = new MultiSoftGostSigner();
            } else {
                signEngine = new SoftGost3410Signer();
            }
        } else {
            if (key instanceof GostKeyInfo) {
                // Selecting a GostKeyInfo key switches the global CryptoFactory instance, which
                // changes what CryptoFactory.getInstance() returns for every later caller.
                if (CryptoFactory.isAllowedCrypto("ccom")) {
                    CryptoFactory.useInstance("ccom");
                } else {
                    CryptoFactory.useInstance("ccom33");
                }
                GostKeyHandler kPairGen = CryptoFactory.getInstance().getKeyGenerator(params);
                // The public key is derived and the key is stored back before the store is saved,
                // so the saved store includes this key entry.
                kPairGen.derivePublicKey(key);
                keyStore.storeKey(keyInfo, key, userPin);
                try {
                    // The save uses the store's own PIN, and any IOException is
                    // rethrown as a RuntimeException, so selectKey can fail after the key fields
                    // have changed.
                    saveKeyStore(keyStorePin);
                } catch (IOException e) {
                    throw new RuntimeException("Unable to save keystore: " + e);
                }
            } else if (key instanceof GostPrivateKey2) {
                CryptoFactory.useInstance("crc2");
                try {
                    saveKeyStore(keyStorePin);
                } catch (IOException e) {
                    throw new RuntimeException("Unable to save keystore: " + e);
                }
            } else {// прочие ключи
                // The factory switches to the key's crypto_type only when the current type starts
                // with "ccom" or is "crc2"; for any other current type it stays as it is.
                String isType = CryptoFactory.getInstance().getType();
                if (isType.startsWith("ccom")) {
                    CryptoFactory.useInstance(keyInfo.crypto_type);
                }
                if (isType.equals("crc2")) {
                    CryptoFactory.useInstance(keyInfo.crypto_type);
                }
            }
            // get sign engine
            CryptoFactory factory = CryptoFactory.getInstance();
            // GOST 2012 OIDs on a GostKeyInfo key use the Crypto-COM 2012 signer directly.
            if (key instanceof GostKeyInfo && ("1.2.643.7.1.1.1.2".equals(params.getAlgorithmOID()) || "1.2.643.7.1.1.1.1".equals(params.getAlgorithmOID()))) {
                signEngine = factory.getECSignEngine2012();
            } else {
                signEngine = factory.getSignEngine(params);
            }
        }
        // set key material for sign engine
        if (signEngine instanceof StreamSigner) {
            ((StreamSigner) signEngine).setSignerParams(currentKey.key_id, key);
        } else {
            signEngine.setPrivateKey(key);
        }
    }

    /**
     * получить идентификатор выбранного ключа
     * @return String идентификатор выбранного ключа
     */
    public String getKeyId() {
        if (currentKey == null) {
            throw new IllegalStateException("key not selected");
        }
        return currentKey.key_id;
    }

    public URL getKeyStoreUrl() {
        return keyStore.getUrl();
    }
    
    /**
     * получить псевдоним выбранного ключа
     * @return String псевдоним выбранного ключа
     */
    public String getKeyAlias() {
        if (currentKey == null) {
            throw new IllegalStateException("key not selected");
        }
        return currentKey.key_alias;
    }

    public byte[] getHwDeviceSerial() {
        if (currentKey == null) {
            throw new IllegalStateException("key not selected");
        }
        return currentKey.hwDeviceSerial;
    }

    public String getKeyStoreId() {
        if (keyStore == null) {
            throw new IllegalStateException("keystore not selected");
        }
        // Only token stores have an id, built as "<serial>-<model>"; every other store returns
        // null.
        if (keyStore instanceof TokenKeyStore) {
            TokenKeyStore tks = (TokenKeyStore) keyStore;
            StringBuffer sb = new StringBuffer();
            sb.append(tks.getDeviceSerial());
            sb.append('-');
            sb.append(tks.getDeviceModel());
            return sb.toString();
        }
        return null;
    }
    
    public void setKeyPassword(char[] keyPin) {
        if (currentKey == null) {
            throw new IllegalStateException("key not selected");
        }
        keyStore.unlockKey(currentKey.key_alias, keyPin);
    }

    /**
     * переименовать выбранный ключ в хранилище ключей
     * @param newName - псевдоним для ключа
     */
    public void renameKey(String newName) {
        if (currentKey == null) {
            throw new IllegalStateException("key not selected");
        }
        // Renaming to the current alias does nothing and succeeds, even though containsAlias would
        // report that name as taken.
        if (currentKey.key_alias.equals(newName)) {
            return; // Already have this alias
        }
        if (keyStore.containsAlias(newName)) {
            throw new IllegalArgumentException("already contains key with alias " + newName);
        }
        keyStore.renameAlias(currentKey.key_alias, newName);
        // The cached alias is kept in step with the store so later alias-based calls find the
        // entry.
        currentKey.key_alias = newName;
    }

    /**
     * удаляет выбранный ключ из хранилища ключей
     */
    public void deleteKey() {
        if (currentKey == null) {
            throw new IllegalStateException("key not selected");
        }
        // currentKey is left set after removal, so later calls that need a selected key still pass
        // their check but refer to a missing entry.
        keyStore.removeEntry(currentKey.key_alias);
    }

    /**
     * записывает новый ключ в хранилище
     * @param newKey - ключ
     */
    public void storeKey(KeyInfo newKey, char[] userPin) {
        // canStoreKey is false when no store is loaded or its version is not 2019.
        if (!canStoreKey()) {
            throw new RuntimeException("store key not allowed");
        }
        // cryptoType is assigned only in generateKey, so generateKey must run first; it also
        // supplies the private key stored below.
        newKey.crypto_type = cryptoType;    // mark with current crypto
        newKey.ksURL = keyStore.getUrl();
        keyStore.storeKey(newKey, keyGenerator.getPrivateKey(), userPin);
        currentKey = newKey;
    }

    /**
     * сохраняет хранилище ключей
     * @param keyStorePin - пин код для доступа к хранилищу
     * @exception IOException если возникла ошибка ввода-вывода при записи/чтении ключей
     */
    public void saveKeyStore(char[] keyStorePin) throws IOException {
        if (keyStore == null) {
            throw new IllegalStateException("no keystore");
        }
        // Saving is done through loadFromUrl on the store's own URL with the given PIN.
        keyStore.loadFromUrl(keyStore.getUrl(), keyStorePin);
        this.keyStorePin = keyStorePin;
    }

    /**
     * флашит хранилище ключей
     * @param keyStorePin - пин код для доступа к хранилищу
     * @exception IOException если возникла ошибка ввода-вывода при записи/чтении ключей
     */
    public void flushKeyStore(char[] keyStorePin) throws IOException {
        if (keyStore == null) {
            throw new IllegalStateException("no keystore");
        }
        keyStore.openUrl(keyStore.getUrl(), keyStorePin);
    }
    /**
     * Подписывает данные
     * @param toSign данные для подписи
     * @return Array of Byte, содержащий подпись
     * @throws IOException
     */
    public byte[] sign(byte[] toSign) throws IOException {
        InputStream ins = new ByteArrayInputStream(toSign);
        return sign(ins);
    }

    /**
     * Подписывает данные из входного потока
     * @param ins Входной поток
     * @return Array of Byte, содержащий подпись
     * @throws IOException
     */
    public synchronized byte[] sign(InputStream ins) throws IOException {
        if (currentKey == null) {
            throw new IllegalStateException("key not selected");
        }
        // The store can report itself unloaded after selection; signing then fails with the
        // store's file path in the message.
        if (!keyStore.isLoaded()) {
            throw new IOException("Invalid keystore: " + keyStore.getUrl().getFile());
        }
        // Non-stream engines sign a hash: the whole stream is read to the end in 8192-byte chunks,
        // finalised, and optionally reversed.
        if (!(signEngine instanceof StreamSigner)) {
            byte[] ebuf = new byte[8192];
            int n;
            while ((n = ins.read(ebuf)) >= 0) {
                digestEngine.update(ebuf, 0, n);
            }
            byte[] digest = digestEngine.doFinal();
            if (reverseOutput) {
                // The block size equals the digest length, so the whole digest is reversed as a
                // single block.
                ByteUtils.reverseBlocks(digest, 0, digest, 0, digest.length, digest.length);
            }
            return signEngine.sign(digest);
        }
        // Stream engines hash the data themselves and take no extra parameters.
        return signWithParams(ins, null, false);
    }

    /** Подписывает данные
     * @param toSign данные для подписи
     * @param params дополнительные параметры
     * @return Array of Byte, содержащий подпись
     * @throws IOException
     */
    public synchronized byte[] signWithParams(byte[] toSign, String params, boolean ok) throws IOException {
        InputStream ins = new ByteArrayInputStream(toSign);
        return signWithParams(ins, params, ok);
    }

    /**
     * Подписывает данные из входного потока
     * @param ins Входной поток
     * @param params дополнительные параметры
     * @return Array of Byte, содержащий подпись
     * @throws IOException
     */
    public synchronized byte[] signWithParams(InputStream ins, String params, boolean ok) throws IOException {
        if (currentKey == null) {
            throw new IllegalStateException("key not selected");
        }
        if (!keyStore.isLoaded()) {
            throw new IOException("Invalid keystore: " + keyStore.getUrl().getFile());
        }
        if (!(signEngine instanceof StreamSigner)) {
            throw new UnsupportedOperationException();
        }
        // Extra parameters are accepted only by engines that implement GostContainerDetector; a
        // stream signer without it throws UnsupportedOperationException.
        if (params == null) {
            return ((StreamSigner) signEngine).signStream(digestEngine, ins);
        } else {
            if (signEngine instanceof GostContainerDetector) {
                GostContainerDetector cpro = (GostContainerDetector) signEngine;
                return cpro.readPrivateKey(digestEngine, ins, params, ok);
            } else {
                throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * определяет, содержит ли хранилище ключей искомый ключ для заданного url
     * @param url - адрес хранилища
     * @param keyId - идентификатор ключа
     * @return boolean true если искомый ключ содержится в хранилище ключей
     */
    public boolean containsKey(URL url, String keyId) {
        AbstractKeyStore keyStore = AbstractKeyStore.getInstance(url);
        // A URL with no matching store type gives false instead of an exception.
        if (keyStore == null) {
            return false;
        }
        return keyStore.supportsAlias(keyId);
    }

    public boolean isPinSet(URL url) throws Exception {
        if ("mskey".equalsIgnoreCase(url.getProtocol())) {
            return CardFinder.getInstance().isUserPinSet(url);
        }
        return false;
    }

    public boolean isTrustSignSupported2(URL url) throws Exception {
        if ("mskey".equalsIgnoreCase(url.getProtocol())) {
            return CardFinder.getInstance().isTrustSignSupported(url);
        }
        return false;
    }

  /**
   * Проверяет on/off для заданного статус-бита токена
   * @param b - характеристики токена
   * @return boolean
   * @throws IOException
   */
    public boolean checkStatusByte(byte b) throws IOException {
        if (keyStore != null && keyStore instanceof TokenKeyStore) {
            TokenKeyStore tks = (TokenKeyStore) keyStore;
            return tks.isByteSupported(b);
        }
        return false;
    }
    
    /**
     * заполняет поток байтов случайными значениями
     * @param buffer - массив байтов
     */
    public void fillRandom(byte[] buffer) {
        if (rndGenerator == null) {
            rndGenerator = CryptoFactory.getInstance().getRndGenerator();
        }
        rndGenerator.fillRandom(buffer);
    }

    /**
     * Генерация ключа с параметрами по умолчанию
     * @param entropy - данные со случайно распределенным значением
     */
    public void generateKey(byte[] entropy) {
        generateKey(entropy, "id-GostR3410-2001-TestParamSet");// default is test
    }
    
    /**
     * Генерация ключа
     * @param entropy - данные со случайно распределенным значением
     * @param paramSet - идентификатор параметров
     */
    public void generateKey(byte[] entropy, String paramSet) {
        if (keyGenerator == null) {
            // The generator is built once and reused, so a paramSet given to a later call is
            // ignored while keyGenerator is set. Smart-card ("mskey") stores use a card generator
            // and leave cryptoType unchanged.
            if (!"mskey".equalsIgnoreCase(keyStore.getUrl().getProtocol())) {
                CryptoFactory factory = CryptoFactory.getInstance();
                cryptoType = factory.getType();
                keyGenerator = factory.getKeyGenerator(GostOidTable.getParamSpec(paramSet));
            } else {
                keyGenerator = new GostKeyPairGenerator3(keyStore.getUrl(), paramSet);
            }
        }
        keyGenerator.setEntropy(entropy);
        // Entropy has to be set before this call.
        keyGenerator.wipe(); // gen
    }

     /**
      * Возвращает открытый ключ из созданной генератором пары ключей
      * @return PublicKey
      */
    public PublicKey getGeneratedPublicKey() {
        if (keyGenerator == null) {
            throw new IllegalStateException("no key generator");
        }
        return keyGenerator.getPublicKey();
    }

    /**
     * Получает открытый ключ из загруженной пары ключей
     * @return PublicKey
     */
    public PublicKey getPublicKey() {
        if (currentKey == null) {
            throw new IllegalStateException("key not selected");
        }
        AbstractKeyParams entry = keyStore.findEntry(currentKey.key_alias);
        GostKeyHandler kPairGen;
        // For an "mskey" store the public key is derived through the card, using the stored
        // keystore URL.
        if (!"mskey".equalsIgnoreCase(keyStore.getUrl().getProtocol())) { //не смарт-карта
            kPairGen = CryptoFactory.getInstance().getKeyGenerator(entry.getKeyProtection().getParamSpec());
        } else {
            kPairGen = new GostKeyPairGenerator3(currentKey.ksURL);
        }
        return kPairGen.derivePublicKey(entry.getKeyProtection());
    }

    /**
     * The copy shares the store and key objects but gets a fresh digest engine; it has no sign
     * engine or generator, so sign() on it fails until selectKey is called.
     */
    public KeyStoreManager copy() throws ParseException {
        KeyStoreManager copy = new KeyStoreManager();
        copy.keyStore = keyStore;
        copy.keyStorePin = keyStorePin;
        copy.currentKey = currentKey;
        return copy;
    }

    /**
     * Выполняет операцию копирования текущего ключа в другое хранилище. Копирование со смарт-карт
     * и на смарт-карты не выполняется.
     * @param destMgr менеджер хранилища назначения
     */
    public void copyKeyTo(KeyStoreManager destMgr) {
        if (currentKey == null) {
            throw new IllegalStateException("key not selected");
        }
        // Copies are refused whenever either side is a smart card, before the destination's store
        // version is checked.
        if ("mskey".equalsIgnoreCase(keyStore.getUrl().getProtocol())
                || "mskey".equalsIgnoreCase(destMgr.keyStore.getUrl().getProtocol())) { //смарт-карта
            throw new RuntimeException("copy key not allowed");
        } else {
            if (!destMgr.canStoreKey()) {
                throw new RuntimeException("copy key not allowed");
            }
            AbstractKeyParams entry = keyStore.findEntry(currentKey.key_alias);
            destMgr.keyStore.addEntry(entry);
        }
    }

    /**
     * обнуляет данные хранилища, ключи
     */
    public void close() {
        // The generator, cached random source and crypto type are not cleared here.
        signEngine = null;
        currentKey = null;
        keyStore = null;
    }

    public static Vector listKeyStoreTypes() {
        return AbstractKeyStore.getStoreTypes();
    }

    public static Vector listKeyStoreUrls() {
        return AbstractKeyStore.getActiveStoreTypes();
    }

    public static Vector listSmartCardTokens() throws Exception {
        return CardFinder.getInstance().listTokens();
    }

    public String getKeyIdByAlias(String alias) {
        if (keyStore == null) {
            throw new IllegalStateException("keystore not loaded");
        }
        KeyInfo keyInfo = keyStore.getKeyInfo(alias);
        return keyInfo.key_id;
    }

    public boolean canStoreKey() {
        if (keyStore == null) {
            return false;
        }
        // Only stores reporting version 2019 accept new keys.
        return (keyStore.getVersion() == 2019);
    }

    public int getSystemId() {
        if (currentKey == null) {
            throw new IllegalStateException("key not selected");
        }
        return currentKey.system_id;
    }

    public String computeDigest(Object prop) throws FaultyCryptoException {
        // The keystore path is passed only for "file" URLs; any other protocol passes null. The
        // callers pass the client's session id. The fingerprint hashes on the provider factory, which
        // serves only the providers allowed; the client's start allows only its own (security.gost) crypto.
        com.melrinia.security.provider.CryptoFactory.allowCrypto(CryptoProviderType.STANDARD);
        return SystemFingerprint.fingerprint(("file".equals(keyStore.getUrl().getProtocol()) ? keyStore.getUrl().getPath() : null), prop);
    }

    /**
     * Возвращает строку описания окружения выполнения
     * @return
     */
    public String getEnvironmentInfo() {
        String vendor = System.getProperty("java.vendor");
        String keyLabel;
        if (currentKey != null) {
            keyLabel = "[" + currentKey.key_id + '@' + currentKey.system_id + "] ";
        } else {
            keyLabel = "[] ";
        }
        String env = keyLabel;

        int f1 = SystemFingerprint.getEnvironmentFlags();
        // Bits 0x8 and 0x10 mark non-empty findings; the status value is reported separately.
        if (ObjectInspector.getFindings().length() != 0) {
            f1 |= 0x8;
        }
        if (ProviderProbe.findWindowsJarReport().length() != 0) {
            f1 |= 0x10;
        }
        int f2 = ProviderProbe.checkClassAvailability();
        // With no flags and zero status the result is just the vendor; otherwise it reads
        // "T<f1>.<f2>-<vendor>", e.g. f1=8, f2=0 gives "T8.0-<vendor>", and the key label is
        // dropped.
        if (f1 != 0 || f2 != 0) {
            // overwrite
            env = "T" + f1 + "." + f2 + '-' + vendor;
        } else {
            env = vendor;
        }
        return env;
    }

    public int getFeatureFlags() {
        int f1 = SystemFingerprint.getEnvironmentFlags();
        if (ObjectInspector.getFindings().length() != 0) {
            f1 |= 0x8;
        }
        if (ProviderProbe.findWindowsJarReport().length() != 0) {
            f1 |= 0x10;
        }
        // Here a non-zero status sets bit 0x20 instead of being returned on its own as in
        // getEnvironmentInfo.
        if (ProviderProbe.checkClassAvailability() != 0) {
            f1 |= 0x20;
        }
        return f1;
    }

    public static void deleteKeyStore(URL url) throws IOException {
        AbstractKeyStore keyStore = AbstractKeyStore.getInstance(url);
        // The store is found by URL and save() is called on it; getInstance is not checked for
        // null.
        keyStore.save();
    }
}
