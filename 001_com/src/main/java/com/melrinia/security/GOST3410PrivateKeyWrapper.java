package com.melrinia.security;

import com.melrinia.security.core.GOST3410Params;
import com.melrinia.security.core.GOST3410PrivateKey;
import com.melrinia.security.util.Utils;

import java.math.BigInteger;

/**
 * Класс-обертка секретного ключа ГОСТ94
 */
public class GOST3410PrivateKeyWrapper implements EncodedKeyView {

    /**
     * Секретный ключ ГОСТ94
     */
    private GOST3410PrivateKey pkey;

    /**
     * Конструктор-обертка секретного ключа ГОСТ94
     *
     * @param pkey секретный ключ ГОСТ94
     */
    public GOST3410PrivateKeyWrapper(GOST3410PrivateKey pkey) {
        this.pkey = pkey;
    }

    /**
     * Конструктор локального ключа
     *
     * @param params параметры ГОСТ94
     * @param x компонента секретного ключа
     */
    public GOST3410PrivateKeyWrapper(GOST3410Params params, byte[] x) {
        // Sign 1 reads x as unsigned, so a high first byte does not make it negative.
        BigInteger d1 = new BigInteger(1, x);
        BigInteger q = new BigInteger(1, params.getQ());
        // Reducing mod q keeps x in the range 0 to q-1; x equal to q becomes zero. toByteArray may
        // add a leading zero byte or drop leading zeros.
        this.pkey = new GOST3410PrivateKey(params, d1.mod(q).toByteArray());
    }

    /**
     * Секретный ключ ГОСТ94
     */
    public GOST3410PrivateKey getKey() {
        return pkey;
    }

    /**
     * Компонента закрытого ключа
     */
    public byte[] getX() {
        return pkey.getX();
    }

    /**
     * Параметры объекта ГОСТ94
     *
     * @return набор параметров
     */
    public GOST3410Params getParams() {
        return pkey.getParams();
    }

    /**
     * Кодированное представление ключа
     *
     * @return компонента закрытого ключа x
     */
    public byte[] getEncoded() {
        return pkey.getX();
    }

    /**
     * Сравнение ключей шифрования
     *
     * @param obj ключ с которым будет идти сравнение
     */
    public boolean equals(Object obj) {

        if (this == obj)
            return true;
        if (!(obj instanceof GOST3410PrivateKeyWrapper))
            return false;

        GOST3410PrivateKey gp = ((GOST3410PrivateKeyWrapper) obj).getKey();

        // Keys on different parameter sets are never equal, even with the same x bytes.
        if (!gp.getParams().equals(pkey.getParams()))
            return false;
        // x is compared byte for byte, so the same number with a different length compares
        // unequal.
        if (Utils.equals(gp.getX(), pkey.getX()))
            return true;

        return false;
    }

	public AlgParamSpec getAlgParams() {
		// GOST3410ParamsWrapper throws if the key's params are null.
		return new GOST3410ParamsWrapper(pkey.getParams());
	}
}
