package com.melrinia.security;

import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.core.GOST3410ECPublicKey2012;
import com.melrinia.security.provider.GostPublicKey;
import com.melrinia.security.util.Utils;

/**
 * Класс-обертка открытого ключа ГОСТ2012
 */
public class GOST3410ECPublicKeyWrapper2012 extends GostPublicKey implements PublicKey {

    /**
     * Открытый ключ ГОСТ2012
     */
    private GOST3410ECPublicKey2012 pkey;

    /**
     * Конструктор-обертка открытого ключа ГОСТ2012
     *
     * @param pkey открытый ключ ГОСТ2012
     */
    public GOST3410ECPublicKeyWrapper2012(GOST3410ECPublicKey2012 pkey) {
        super(pkey);
        this.pkey = pkey;
    }

    /**
     * Конструктор-обертка открытого ключа ГОСТ2012
     *
     * @param params описание эллиптической кривой ГОСТ2012
     * @param qc компонента открытого ключа
     */
    public GOST3410ECPublicKeyWrapper2012(GOST3410ECParams2012 params, byte[] qc) {
        super(params, qc);
        // qc is handed on as is; how it splits into X and Y is up to GOST3410ECPublicKey2012.
        this.pkey = new GOST3410ECPublicKey2012(params, qc);
    }    

    /**
     * Конструктор-обертка открытого ключа ГОСТ2012
     *
     * @param params описание эллиптической кривой ГОСТ2012
     * @param qx компонента координаты X точки Q открытого ключа
     * @param qy компонента координаты Y точки Q открытого ключа
     */
    public GOST3410ECPublicKeyWrapper2012(GOST3410ECParams2012 params, byte[] qx, byte[] qy) {
        super(params, qx, qy);
        this.pkey = new GOST3410ECPublicKey2012(params, qx, qy);
    }    
    
    /**
     * Открытый ключ ГОСТ2012
     */
    public GOST3410ECPublicKey2012 getKey() {
        return pkey;
    }

    /**
     * Точка эллиптической кривой Q
     */
    public byte[] getQc() {
        return pkey.getQc();
    }

    /**
     * Координата X точки Q
     */
    public byte[] getQx() {
        return pkey.getQx();
    }

    /**
     * Координата Y точки Q
     */
    public byte[] getQy() {
        return pkey.getQy();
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
     * @return координаты X и Y точки Q подряд
     */
    public byte[] getEncoded() {
    	// The encoding is X then Y with no length prefix, so a reader must know each length; a
    	// 512-bit key gives 64 plus 64 bytes.
    	byte[] qx = getQx();
    	byte[] qy = getQy();
    	byte[] res = new byte[qx.length + qy.length];
    	System.arraycopy(qx, 0, res, 0, qx.length);
    	System.arraycopy(qy, 0, res, qx.length, qy.length);
        return res;
    }

    /**
     * Сравнение ключей
     *
     * @param obj ключ с которым будет идти сравнение
     */
    public boolean equals(Object obj) {

        if (this == obj)
            return true;
        if (!(obj instanceof GOST3410ECPublicKeyWrapper2012))
            return false;

        GOST3410ECPublicKey2012 gp = ((GOST3410ECPublicKeyWrapper2012) obj).getKey();

        // Params are compared first, so the same point on different curves is unequal.
        if (!gp.getParams().equals(pkey.getParams()))
            return false;
        // X and Y are compared as raw bytes, so a coordinate that lost a leading zero compares
        // unequal.
        if (!Utils.equals(gp.getQx(), pkey.getQx()))
            return false;
        if (Utils.equals(gp.getQy(), pkey.getQy()))
            return true;

        return false;
    }

	public AlgParamSpec getAlgParams() {
		// A new wrapper is made on each call; its OID and name are null when the params match no
		// built-in set.
		return new GOST3410ECParamsWrapper2012(pkey.getParams());
	}	
}
