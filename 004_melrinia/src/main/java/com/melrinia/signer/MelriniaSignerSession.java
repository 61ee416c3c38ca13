package com.melrinia.signer;

import com.melrinia.signer.jni.Session;
import com.melrinia.signer.jni.Signer;
import com.melrinia.signer.entities.AlgorithmParams;
import com.melrinia.signer.entities.CryptoTypeInfo;
import com.melrinia.signer.entities.DigestAlgorithm;
import com.melrinia.signer.entities.KeyInfo;
import com.melrinia.signer.entities.KeyPressResult;
import com.melrinia.signer.entities.KeystoreInfo;
import com.melrinia.signer.entities.KeystoreType;
import com.melrinia.signer.entities.SignData;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * <p>Сессия MelriniaSigner.</p>
 *
 * <p>После завершения работы сессию следует закрыть с помощью метода {@link #close()}.</p>
 */
@SuppressWarnings({"unused"})
public class MelriniaSignerSession {
    private final String id;

    // Package-private: sessions are created only through MelriniaSigner.openSession().
    MelriniaSignerSession(String id) {
        this.id = id;
    }

    /**
     * Возвращает список доступных типов криптопровайдеров из переданных.
     */
    public String[] getAvailableCrypto(String... cryptoTypes) {
        return Session.getAvailableCrypto(id, cryptoTypes);
    }

    /**
     * Возвращает версию криптопровайдера.
     */
    public String getCryptoTypeVersion(String cryptoType) {
        return Session.getCryptoTypeVersion(id, cryptoType);
    }

    /**
     * Возвращает информацию о криптопровайдере.
     */
    public CryptoTypeInfo getCryptoTypeInfo(String cryptoType) {
        return Session.getCryptoTypeInfo(id, cryptoType);
    }

    /**
     * <p>Возвращает список с информацией о доступных в данный момент хранилищах.</p>
     */
    public List<KeystoreInfo> listKeystores(KeystoreType type) {
        // Выполняем запросы последовательно
        return Arrays.stream(getKeystoresIds(type))
                .map(id -> {
                    // Connecting and then forgetting each store leaves no store selected after the
                    // listing. A store that was current before the call is not current afterwards.
                    KeystoreInfo keyStoreInfo = setKeystore(type, id);
                    // Runs right after each setKeystore, so at most one store is open at a time
                    // while the stream is consumed.
                    forgetKeystore();
                    return keyStoreInfo;
                })
                .collect(Collectors.toList());
    }

    // Returns raw store ids for the given type. Any of them can be passed to setKeystore or
    // createKeystore.
    public String[] getKeystoresIds(KeystoreType type) {
        return Session.getKeyStoreList(id, type.getCode());
    }

    /**
     * <p>Подключается к хранилищу с переданным идентификатором.</p>
     *
     * @param id может быть получен из {@link #getKeystoresIds(KeystoreType)} или {@link #listKeystores(KeystoreType)}.
     */
    public KeystoreInfo setKeystore(KeystoreType type, String id) {
        // The last argument, false, asks to open an existing store rather than create one.
        return Session.setKeystore(this.id, type.getCode(), id, false);
    }

    // Same native call as setKeystore, but the last argument is true, which asks for the store to
    // be created.
    public KeystoreInfo createKeystore(KeystoreType type, String id) {
        return Session.setKeystore(this.id, type.getCode(), id, true);
    }

    /**
     * <p>Задаёт пин-код.</p>
     */
    public void setPin(String pin) {
        Session.setPin(id, pin);
    }

    // Acts on the store that is currently selected in this session.
    public void changePin(String pin) {
        Session.changePin(id, pin);
    }

    /**
     * Возвращает id текущего хранилища.
     */
    public String getKeystoreId() {
        return Session.getKeystoreId(id);
    }

    /**
     * Возвращает информацию о текущем хранилище.
     */
    public KeystoreInfo getKeystoreInfo() {
        return Session.getKeystoreInfo(id);
    }

    /**
     * Закрывает текущее подключение к хранилищу.
     */
    public void forgetKeystore() {
        Session.forgetKeystore(id);
    }

    /**
     * <p>Возвращает список с информацией о ключах текущего хранилища.</p>
     */
    public List<KeyInfo> listKeys() {
        // Arrays.asList returns a fixed-size view, so add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(Session.listKeys(id));
    }

    /**
     * <p>Подключается к ключу с идентификатором id.</p>
     */
    public KeyInfo setKey(String id) {
        // The parameter id is the key id, while this.id is the session id. Do not swap them.
        return Session.setKey(this.id, id);
    }

    /**
     * Задаёт пароль для доступа к закрытому ключу.
     */
    public void setKeyPassword(String password) {
        Session.setKeyPassword(id, password);
    }

    /**
     * Возвращает информацию о текущем ключе.
     */
    public KeyInfo getKeyInfo() {
        return Session.getKeyInfo(id);
    }

    // Acts on the key selected through setKey or setKeyId.
    public byte[] getPublicKey() {
        return Session.getPublicKey(id);
    }

    public byte[] getSubjectPublicKeyInfo() {
        return Session.getSubjectPublicKeyInfo(id);
    }

    // The AlgorithmParams constructor takes the parameter-set name first, but here only the two
    // OIDs are passed. They go in the order signature algorithm, then curve parameter set. The
    // validity value is passed to the native side as its days argument.
    public void createNewKey(String keyAlias, String keyPassword, AlgorithmParams algorithmParams, int validity) {
        Session.createNewKey(id, keyAlias, validity, algorithmParams.getSignAlgorithmOid(),
                algorithmParams.getOid(), keyPassword);
    }

    /**
     * <p>Отправляет событие нажатия кнопки на считывателе.</p>
     */
    public KeyPressResult sendKeyPressEvent(int keyPressed) {
        return Session.sendKeyPressEvent(id, keyPressed);
    }

    /**
     * Устанавливает числовой идентификатор ключа.
     */
    public void setKeyId(long id) {
        // The native side expects the numeric id as a decimal string. For example, 42 is sent as
        // "42".
        Session.setKeyId(this.id, String.valueOf(id));
    }

    public void changeKeyAlias(String alias) {
        Session.changeKeyAlias(id, alias);
    }

    public void changeKeyPassword(String password) {
        Session.changeKeyPassword(id, password);
    }

    /**
     * Удаляет ключ.
     */
    public void deleteKey() {
        Session.deleteKey(id);
    }

    /**
     * Закрывает текущее подключение к ключу.
     */
    public void forgetKey() {
        Session.forgetKey(id);
    }

    /**
     * Создаёт простую подпись для переданных данных.
     *
     * @param data входные данные в виде массива байт для создания подписи
     * @return подпись, созданная для переданных данных
     */
    public byte[] rawSign(byte[] data) {
        return Session.rawSign(id, data);
    }

    /**
     * Создаёт CMS подпись файла или данных.
     *
     * @param data данные для подписи
     * @return CMS подпись
     * @see #cmsSign(byte[])
     */
    public byte[] cmsSign(SignData data) {
        return Session.cmsSign(id, data);
    }

    /**
     * Создаёт CMS подпись данных.
     *
     * @param data данные для подписи
     * @return CMS подпись
     * @see #cmsSign(SignData)
     */
    public byte[] cmsSign(byte[] data) {
        // This builds a SignData from the raw bytes, so the result matches cmsSign(SignData).
        SignData signData = SignData.ofBytes(data).build();
        return Session.cmsSign(id, signData);
    }

    /**
     * Создаёт CMS подписи от нескольких данных.
     *
     * @param dataArray данные для подписи
     * @return массив CMS подписей в том порядке, в котором идут данные в dataArray
     * @see #groupCmsSign(SignData...)
     */
    public byte[][] groupCmsSign(byte[]... dataArray) {
        // Each input array becomes its own SignData. Output order follows input order, so the i-th
        // signature belongs to dataArray[i].
        SignData[] signDataArray = Arrays.stream(dataArray)
                .map(data -> SignData.ofBytes(data).build())
                .toArray(SignData[]::new);
        return groupCmsSign(signDataArray);
    }

    /**
     * Создаёт CMS подписи от нескольких данных.
     *
     * @param dataArray данные для подписи
     * @return массив CMS подписей в том порядке, в котором идут данные в dataArray
     * @see #groupCmsSign(byte[]...)
     */
    public byte[][] groupCmsSign(SignData... dataArray) {
        return Session.groupCmsSign(id, dataArray);
    }

    // Digest algorithm and parameters are taken from the currently selected key. Call initDigest
    // once, then updateDigest any number of times, then finalizeDigest.
    public void initDigest() {
        Session.initDigestByCurrentKey(id);
    }

    public void initDigest(
            String algorithmOid,
            DigestAlgorithm algorithm
    ) {
        // algorithmOid is passed unchanged. The digest OID comes from the enum, for example
        // "1.2.643.7.1.1.2.2" for the 2012-256 digest.
        Session.initDigest(id, algorithmOid, algorithm.getOid());
    }

    public void updateDigest(byte[] data) {
        Session.updateDigest(id, data);
    }

    public byte[] finalizeDigest() {
        return Session.finalizeDigest(id);
    }

    /**
     * Закрывает текущую сессию.
     */
    public void close() {
        // Closes the session on the native side. Later calls on this object use an id that has
        // been closed.
        Signer.closeSession(id);
    }

    @Override
    public String toString() {
        return "MelriniaSignerSession{" +
                "id='" + id + '\'' +
                '}';
    }
}
