package com.melrinia.security;

import com.melrinia.security.core.GOST3410Params;
import com.melrinia.security.core.GOST3410PublicKey;
import com.melrinia.security.util.Utils;

/**
 * Класс-обертка открытого ключа ГОСТ94
 */
public class GOST3410PublicKeyWrapper implements PublicKey {
	

    /**
     * Открытый ключ ГОСТ94
     */
    private GOST3410PublicKey pkey;

    /**
     * Конструктор-обертка открытого ключа ГОСТ94
     *
     * @param pkey открытый ключ ГОСТ94
     */
    public GOST3410PublicKeyWrapper(GOST3410PublicKey pkey) {
        this.pkey = pkey;
        // The length of p in bytes fixes the width of y; for 1024-bit p that is 128 bytes.
        keyLength = pkey.getParams().getP().length;
    }

    /**
     * Конструктор-обертка открытого ключа ГОСТ94
     *
     * @param params параметры ГОСТ94
     * @param y компонента открытого ключа
     */
    public GOST3410PublicKeyWrapper(GOST3410Params params, byte[] y) {
        this.pkey = new GOST3410PublicKey(params, y);
        keyLength = pkey.getParams().getP().length;
    }

    /**
     * Открытый ключ ГОСТ94
     */
    public GOST3410PublicKey getKey() {
        return pkey;
    }

    /**
     * Точка y открытого ключа, выровненная по длине модуля p
     */
    public byte[] getY() {
    	// Utils.alignArray sizes y to the length of p, so y keeps a fixed width even when its top
    	// bytes are zero.
    	return Utils.alignArray(pkey.getY(), keyLength);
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
     * @return компонента открытого ключа y
     */
    public byte[] getEncoded() {
    	// The encoding is the aligned y only, with no params.
    	return getY();
    }

    /**
     * Сравнение ключей
     *
     * @param obj ключ с которым будет идти сравнение
     */
    public boolean equals(Object obj) {

        if (this == obj)
            return true;
        if (!(obj instanceof GOST3410PublicKeyWrapper))
            return false;

        GOST3410PublicKeyWrapper gp = (GOST3410PublicKeyWrapper) obj;

        if (!gp.getParams().equals(getParams()))
            return false;
        // Both sides are aligned through getY, so y values differing only in leading zeros compare
        // equal.
        if (Utils.equals(gp.getY(), getY()))
            return true;

        return false;
    }

    /**
     * Хеш-код ключа, согласованный с equals
     */
    public int hashCode() {
        return java.util.Arrays.hashCode(getY());
    }

	public AlgParamSpec getAlgParams() {
		return new GOST3410ParamsWrapper(pkey.getParams());
	}

	private int keyLength;
}
