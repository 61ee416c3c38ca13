package com.melrinia.security;

import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.core.GOST3410ECPrivateKey2012;
import com.melrinia.security.provider.Gost2012PublicKey;
import com.melrinia.security.util.Utils;

import java.math.BigInteger;

/**
 * Класс-обертка секретного ключа ГОСТ2012
 */
public class GOST3410ECPrivateKeyWrapper2012 extends Gost2012PublicKey implements EncodedKeyView {

    /**
     * Секретный ключ ГОСТ2012
     */
    private GOST3410ECPrivateKey2012 pkey;

    /**
     * Конструктор-обертка секретного ключа ГОСТ2012
     *
     * @param pkey секретный ключ ГОСТ2012
     */
    public GOST3410ECPrivateKeyWrapper2012(GOST3410ECPrivateKey2012 pkey) {
        super(pkey);
        this.pkey = pkey;
    }

    /**
     * Конструктор локального ключа
     *
     * @param params описание эллиптической кривой ГОСТ2012
     * @param d компонента секретного ключа
     */
    public GOST3410ECPrivateKeyWrapper2012(GOST3410ECParams2012 params, byte[] d) {
        super(params, d);
        // Sign 1 reads d as unsigned, so a high first byte does not make it negative.
        BigInteger d1 = new BigInteger(1, d);
        BigInteger q = new BigInteger(1, params.getQ());
        // Reducing mod q keeps d in the range 0 to q-1; d equal to q becomes zero. toByteArray may
        // add a leading zero byte or drop leading zeros, so the length can differ from q's.
        this.pkey = new GOST3410ECPrivateKey2012(params, d1.mod(q).toByteArray());
    }

    /**
     * Секретный ключ ГОСТ2012
     */
    public GOST3410ECPrivateKey2012 getKey() {
        return pkey;
    }

    /**
     * Компонента закрытого ключа
     */
    public byte[] getD() {
        return pkey.getD();
    }

    /**
     * Параметры объекта ГОСТ2012
     *
     * @return набор параметров
     */
    public GOST3410ECParams2012 getParams() {
        return pkey.getParams();
    }

    /**
     * Кодированное представление ключа
     *
     * @return компонента закрытого ключа d
     */
    public byte[] getEncoded() {
        return pkey.getD();
    }

    /**
     * Сравнение ключей шифрования
     *
     * @param obj ключ с которым будет идти сравнение
     */
    public boolean equals(Object obj) {

        if (this == obj)
            return true;
        if (!(obj instanceof GOST3410ECPrivateKeyWrapper2012))
            return false;

        GOST3410ECPrivateKey2012 gp = ((GOST3410ECPrivateKeyWrapper2012) obj).getKey();

        // Keys on different parameter sets are never equal, even with the same d bytes.
        if (!gp.getParams().equals(pkey.getParams()))
            return false;
        // d is compared byte for byte, so the same value stored with a different length compares
        // unequal.
        if (Utils.equals(gp.getD(), pkey.getD()))
            return true;

        return false;
    }

	public AlgParamSpec getAlgParams() {
		// A new wrapper is made each call; its OID and name are null when the params match no
		// built-in set.
		return new GOST3410ECParamsWrapper2012(pkey.getParams());
	}
}
