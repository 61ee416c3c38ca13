package com.melrinia.security;

import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.GOST3410ECPrivateKey;
import com.melrinia.security.provider.GostPrivateKey;
import com.melrinia.security.util.Utils;

import java.math.BigInteger;

/**
 * Класс-обертка секретного ключа ГОСТ2001
 */
public class GOST3410ECPrivateKeyWrapper extends GostPrivateKey implements EncodedKeyView {

    /**
     * Секретный ключ ГОСТ2001
     */
    private GOST3410ECPrivateKey pkey;

    /**
     * Конструктор-обертка секретного ключа ГОСТ2001
     *
     * @param pkey секретный ключ ГОСТ2001
     */
    public GOST3410ECPrivateKeyWrapper(GOST3410ECPrivateKey pkey) {
        super(pkey);
        this.pkey = pkey;
    }

    /**
     * Конструктор локального ключа
     *
     * @param params описание эллиптической кривой ГОСТ2001
     * @param d компонента секретного ключа
     */
    public GOST3410ECPrivateKeyWrapper(GOST3410ECParams params, byte[] d) {
        super(params, d);
        // Sign 1 reads d as unsigned, so a leading byte of 0x80 or more stays positive.
        BigInteger d1 = new BigInteger(1, d);
        BigInteger q = new BigInteger(1, params.getQ());
        // Reducing mod q keeps d in the range 0 to q-1; d equal to q becomes zero. toByteArray may
        // add a leading zero byte or drop leading zeros, so the stored length can differ from q's.
        this.pkey = new GOST3410ECPrivateKey(params, d1.mod(q).toByteArray());
    }

    /**
     * Секретный ключ ГОСТ2001
     */
    public GOST3410ECPrivateKey getKey() {
        return pkey;
    }

    /**
     * Компонента закрытого ключа
     */
    public byte[] getD() {
        return pkey.getD();
    }

    /**
     * Параметры объекта ГОСТ2001
     *
     * @return набор параметров
     */
    public GOST3410ECParams getParams() {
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
        if (!(obj instanceof GOST3410ECPrivateKeyWrapper))
            return false;

        // getKey returns the other wrapper's inner key; if it is null, the calls below throw.
        GOST3410ECPrivateKey gp = ((GOST3410ECPrivateKeyWrapper) obj).getKey();

        if (!gp.getParams().equals(pkey.getParams()))
            return false;
        // d is compared byte for byte, so the same number stored with a different length compares
        // unequal.
        if (Utils.equals(gp.getD(), pkey.getD()))
            return true;

        return false;
    }

	public AlgParamSpec getAlgParams() {
		// A new wrapper is made on each call, and its OID comes from its own lookup of these
		// params.
		return new GOST3410ECParamsWrapper(pkey.getParams());
	}
}
