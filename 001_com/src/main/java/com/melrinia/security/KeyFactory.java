package com.melrinia.security;

import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.GOST3410ECParams2012;

/**
 * Фабрика для создания секретных ключей
 */
public class KeyFactory {

    /**
     * Этот метод создает секретный ключ
     *
     * @param params набор параметров ключа
     * @param key компонента секретного ключа
     * @return экземпляр секретного ключа
     */
    public static EncodedKeyView createPrivateKey(AlgParamSpec params, byte[] key) {
        // The 2012 wrapper is tested before the 2001 wrapper, so this order must stay if one ever
        // extends the other.
        if (params instanceof GOST3410ECParamsWrapper2012) 
        	return createPrivateKey( (GOST3410ECParamsWrapper2012) params, key);
        else if (params instanceof GOST3410ECParamsWrapper) 
        	return createPrivateKey((GOST3410ECParamsWrapper) params, key);
        if (params instanceof GOST3410ParamsWrapper) 
        	return createPrivateKey((GOST3410ParamsWrapper) params, key);        
        
        // A null params reaches here and throws NullPointerException on getOID, not this
        // exception.
        throw new IllegalArgumentException("unknown params: " + params.getOID());
    }


    /**
     * Этот метод создает секретный ключ
     *
     * @param params набор параметров ключа
     * @param key компонента секретного ключа
     * @return экземпляр секретного ключа
     */
    public static EncodedKeyView createPrivateKey(GOST3410ECParams2012 params, byte[] key) {
        return new GOST3410ECPrivateKeyWrapper2012(params, key);
    }

    /**
     * Этот метод создает секретный ключ
     *
     * @param params набор параметров ключа
     * @param key компонента секретного ключа
     * @return экземпляр секретного ключа
     */
    public static EncodedKeyView createPrivateKey(GOST3410ECParams params, byte[] key) {
        return new GOST3410ECPrivateKeyWrapper(params, key);
    }    

    /**
     * Этот метод создает секретный ключ
     *
     * @param params набор параметров ключа
     * @param key компонента секретного ключа
     * @return экземпляр секретного ключа
     */
    public static EncodedKeyView createPrivateKey(GOST3410ECParamsWrapper2012 params, byte[] key) {
        // If the wrapper was built from an unknown OID its params are null, and building the key
        // fails on params.getQ.
        return new GOST3410ECPrivateKeyWrapper2012(params.getParams(), key);
    }

    /**
     * Этот метод создает секретный ключ
     *
     * @param params набор параметров ключа
     * @param key компонента секретного ключа
     * @return экземпляр секретного ключа
     */
    public static EncodedKeyView createPrivateKey(GOST3410ECParamsWrapper params, byte[] key) {
        return new GOST3410ECPrivateKeyWrapper(params.getParams(), key);
    }    

    /**
     * Этот метод создает секретный ключ
     *
     * @param params набор параметров ключа
     * @param key компонента секретного ключа
     * @return экземпляр секретного ключа
     */
    public static EncodedKeyView createPrivateKey(GOST3410ParamsWrapper params, byte[] key) {
        return new GOST3410PrivateKeyWrapper(params.getParams(), key);
    }
    
}
