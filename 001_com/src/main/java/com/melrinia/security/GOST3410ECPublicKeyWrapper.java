package com.melrinia.security;

import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.GOST3410ECPublicKey;
import com.melrinia.security.provider.Gost2001PublicKey;
import com.melrinia.security.util.Utils;

/**
 * Класс-обертка открытого ключа ГОСТ2001
 */
public class GOST3410ECPublicKeyWrapper extends Gost2001PublicKey implements PublicKey {

    /**
     * Открытый ключ ГОСТ2001
     */
    private GOST3410ECPublicKey pkey;

    /**
     * Конструктор-обертка открытого ключа ГОСТ2001
     *
     * @param pkey открытый ключ ГОСТ2001
     */
    public GOST3410ECPublicKeyWrapper(GOST3410ECPublicKey pkey) {
        super(pkey);
        this.pkey = pkey;
    }

    /**
     * Конструктор-обертка открытого ключа ГОСТ2001
     *
     * @param params описание эллиптической кривой ГОСТ2001
     * @param qc компонента открытого ключа
     */
    public GOST3410ECPublicKeyWrapper(GOST3410ECParams params, byte[] qc) {
        super(params, qc);
        // qc is handed on as is; how it splits into X and Y is up to GOST3410ECPublicKey.
        this.pkey = new GOST3410ECPublicKey(params, qc);
    }    

    /**
     * Конструктор-обертка открытого ключа ГОСТ2001
     *
     * @param params описание эллиптической кривой ГОСТ2001
     * @param qx компонента координаты X точки Q открытого ключа
     * @param qy компонента координаты Y точки Q открытого ключа
     */
    public GOST3410ECPublicKeyWrapper(GOST3410ECParams params, byte[] qx, byte[] qy) {
        super(params, qx, qy);
        this.pkey = new GOST3410ECPublicKey(params, qx, qy);
    }    
    
    /**
     * Открытый ключ ГОСТ2001
     */
    public GOST3410ECPublicKey getKey() {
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
     * @return координаты X и Y точки Q подряд
     */
    public byte[] getEncoded() {
    	// The encoding is X then Y with no length prefix, so a reader must know each length to
    	// split it; for a 256-bit key that is 32 plus 32 bytes.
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
        if (!(obj instanceof GOST3410ECPublicKeyWrapper))
            return false;

        GOST3410ECPublicKey gp = ((GOST3410ECPublicKeyWrapper) obj).getKey();

        // Params are compared first, so the same point on different curves is unequal.
        if (!gp.getParams().equals(pkey.getParams()))
            return false;
        // X and Y are compared as raw bytes, so an unpadded coordinate differs from a padded one.
        if (!Utils.equals(gp.getQx(), pkey.getQx()))
            return false;
        if (Utils.equals(gp.getQy(), pkey.getQy()))
            return true;

        return false;
    }

	public AlgParamSpec getAlgParams() {
		return new GOST3410ECParamsWrapper(pkey.getParams());
	}	
}
