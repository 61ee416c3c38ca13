package com.melrinia.security.ccom;

import com.melrinia.security.AlgParamSpec;
import com.melrinia.security.PrivateKey;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.core.GOST3410Params;
import com.melrinia.security.GOST3410ECParamsWrapper;
import com.melrinia.security.GOST3410ECParamsWrapper2012;
import com.melrinia.security.GOST3410ParamsWrapper;

/**
 * Класс, описывающий закрытый ключ ГОСТ Р 34.10.
 */
public class CComGOST3410PrivateKey implements PrivateKey {
    /**
     * Only the three GOST 34.10 wrapper types are accepted; the constructor rejects any other
     * spec.
     */
    private AlgParamSpec params;
    private byte[] key;
    private CComKeyContainer keyContainer;

    /**
     * Создает ключ из его компонентов.
     *
     * @param <code>key</code> - байтовый массив, представляющий скаляр x
     * @param keyContainer контейнер закрытого ключа. Закрытый ключ в контейнере может отсутствовать.
     */
    public CComGOST3410PrivateKey(GOST3410Params params, byte[] key, CComKeyContainer keyContainer) {
        this(new GOST3410ParamsWrapper(params), key, keyContainer);
    }

    /**
     * Создает ключ из его компонентов.
     *
     * @param <code>key</code> - байтовый массив, представляющий скаляр x
     * @param keyContainer контейнер закрытого ключа. Закрытый ключ в контейнере может отсутствовать.
     */
    public CComGOST3410PrivateKey(GOST3410ECParams params, byte[] key, CComKeyContainer keyContainer) {
        this(new GOST3410ECParamsWrapper(params), key, keyContainer);
    }

    /**
     * Создает ключ из его компонентов.
     *
     * @param <code>key</code> - байтовый массив, представляющий скаляр x
     * @param keyContainer контейнер закрытого ключа. Закрытый ключ в контейнере может отсутствовать.
     */
    public CComGOST3410PrivateKey(GOST3410ECParams2012 params, byte[] key, CComKeyContainer keyContainer) {
        this(new GOST3410ECParamsWrapper2012(params), key, keyContainer);
    }

    /**
     * Создает ключ из его компонентов.
     *
     * @param <code>key</code> - байтовый массив, представляющий скаляр x
     * @param keyContainer контейнер закрытого ключа. Закрытый ключ в контейнере может отсутствовать.
     */
    public CComGOST3410PrivateKey(AlgParamSpec params, byte[] key, CComKeyContainer keyContainer) {
        // The typed constructors above wrap their params so they always pass this check; a direct
        // caller with another AlgParamSpec gets IllegalArgumentException.
        if (params instanceof GOST3410ParamsWrapper || params instanceof GOST3410ECParamsWrapper || params instanceof GOST3410ECParamsWrapper2012)
            this.params = params;
        else
            throw new IllegalArgumentException(String.valueOf(params));
        // Copies the caller's array so later changes to it don't alter the key; a null key throws
        // NullPointerException here.
        this.key = (byte[]) key.clone();
        this.keyContainer = keyContainer;
    }

    /**
     * Возвращает байтовое представление x.
     *
     * @return байтовое представление x
     */
    public byte[] getKey() {
        // Hands out a copy each time so callers can't change the stored key bytes.
        return (byte[]) key.clone();
    }

    /**
     * Возвращает параметры ключа.
     *
     * @return параметры ключа
     */
    @Override
    public AlgParamSpec getAlgParams() {
        return params;
    }

    /**
     * Возвращает контейнер закрытого ключа. Закрытый ключ в контейнере может отсутствовать.
     *
     * @return контейнер закрытого ключа.
     */
    public CComKeyContainer getKeyContainer() {
        return keyContainer;
    }

    @Override
    public byte[] getEncoded() {
        // Returns the same bytes as getKey, as a fresh copy.
        return (byte[]) key.clone();
    }
}
