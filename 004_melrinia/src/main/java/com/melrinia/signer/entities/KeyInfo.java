package com.melrinia.signer.entities;

/**
 * <p>Информация о ключе хранилища</p>
 */
@SuppressWarnings({"unused", "SameParameterValue"})
public class KeyInfo {
    private String alias;
    // Stored as a String but exposed as a long by getId().
    private String id;
    private int systemId;
    private String signAlgorithmOid;
    private String signAlgorithmName;
    private String algParamsOid;
    private String algParamsName;
    private String digestAlgorithmOid;
    private String digestAlgorithmName;
    private String cryptoType;
    private String cryptoName;
    private boolean loginRequired;
    // hasPassword and loginRequired are independent flags: one is for the key password, the other
    // is for authorisation on the store.
    private boolean hasPassword;

    public KeyInfo() {
    }

    /**
     * <p>Текстовый идентификатор ключа.</p>
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Числовой идентификатор ключа.
     */
    public long getId() {
        // Parses on every call. A null or non-numeric id throws NumberFormatException. The value
        // can be passed back through setKeyId.
        return Long.parseLong(id);
    }

    /**
     * <p>Идентификатор ключа в системе.</p>
     */
    public int getSystemId() {
        return systemId;
    }

    /**
     * <p>Возвращает строку, содержащую OID используемого алгоритма подписи.</p>
     * <p>Эта строка содержит запись OID в нотации с точками.</p>
     */
    public String getSignAlgorithmOid() {
        return signAlgorithmOid;
    }

    /**
     * <p>Возвращает название используемого алгоритма подписи.</p>
     *
     * <p>Например, «GOST R 34.10-2012-256».</p>
     */
    public String getSignAlgorithmName() {
        return signAlgorithmName;
    }

    /**
     * <p>Возвращает строку, содержащую OID набора параметров алгоритма.</p>
     * <p>Эта строка содержит запись OID в нотации с точками.</p>
     */
    public String getAlgParamsOid() {
        return algParamsOid;
    }

    /**
     * <p>Возвращает название набора параметров алгоритма.</p>
     * <p>Например, «id-GostR3410-2012-256-CryptoPro-C-ParamSet».</p>
     */
    public String getAlgParamsName() {
        return algParamsName;
    }

    /**
     * <p>Возвращает строку, содержащую OID используемого алгоритма хэширования.</p>
     */
    public String getDigestAlgorithmOid() {
        return digestAlgorithmOid;
    }

    /**
     * <p>Возвращает название используемого алгоритма хэширования.</p>
     *
     * <p>Например, «GOST R 34.11-2012-512».</p>
     */
    public String getDigestAlgorithmName() {
        return digestAlgorithmName;
    }

    /**
     * <p>Текстовый идентификатор СКЗИ.</p>
     */
    public String getCryptoType() {
        return cryptoType;
    }

    /**
     * <p>Возвращает название используемого СКЗИ.</p>
     */
    public String getCryptoName() {
        return cryptoName;
    }

    /**
     * <p>Возвращает true, если ключ защищён паролем, false в обратном случае.</p>
     */
    public boolean hasPassword() {
        return hasPassword;
    }

    /**
     * Возвращает true, если для ключа требуется авторизация.
     */
    public boolean isLoginRequired() {
        return loginRequired;
    }

    @Override
    public String toString() {
        return "KeyInfo {" +
                "\n\talias='" + alias + '\'' +
                ", id=" + id +
                ", systemId=" + systemId +
                ", signAlgorithmOid='" + signAlgorithmOid + '\'' +
                ", signAlgorithmName='" + signAlgorithmName + '\'' +
                ", algParamsOid='" + algParamsOid + '\'' +
                ", algParamsName='" + algParamsName + '\'' +
                ", digestAlgorithmOid='" + digestAlgorithmOid + '\'' +
                ", digestAlgorithmName='" + digestAlgorithmName + '\'' +
                ", cryptoType='" + cryptoType + '\'' +
                ", cryptoName='" + cryptoName + '\'' +
                ", loginRequired=" + loginRequired +
                ", hasPassword=" + hasPassword +
                "\n}";
    }
}
