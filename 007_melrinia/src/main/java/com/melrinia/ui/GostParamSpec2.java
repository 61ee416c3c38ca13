package com.melrinia.ui;

import com.melrinia.security.AlgParamSpec;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class GostParamSpec2 implements AlgParamSpec
{
	private CurveParams curveParams;
	private String oid;

	private static final Hashtable oidByCurve = new Hashtable();
    static
    {
        // One OID per parameter set, so findOidByParams finds each set's OID back.
        oidByCurve.put("1.2.643.2.2.32.0", CurveParams.paramSet2);
        oidByCurve.put("1.2.643.2.2.32.2", CurveParams.paramSet3);
        oidByCurve.put("1.2.643.2.2.32.3", CurveParams.paramSet4);
        oidByCurve.put("1.2.643.2.2.32.4", CurveParams.paramSet5);
        oidByCurve.put("1.2.643.2.2.32.5", CurveParams.paramSet6);
        oidByCurve.put("1.2.643.2.2.33.1", CurveParams.paramSet7);
        oidByCurve.put("1.2.643.2.2.33.2", CurveParams.paramSet8);
        oidByCurve.put("1.2.643.2.2.33.3", CurveParams.paramSet9);
    }

	/**
	 * Создает параметры на основе указанных параметров кривой.
	 *
	 * @param params - параметры кривой.
	 */
	public GostParamSpec2(CurveParams params)
	{
		curveParams = params;

        // With null params, for example from an OID not in the table, the OID stays null.
        if (params != null)
        {
            this.oid = findOidByParams(params);
        }
	}

	/**
	 * Создает параметры на основе идентификатора OID.
	 *
	 * @param oid - идентификатор OID параметров кривой.
	 */
	public GostParamSpec2(String oid)
	{
		// An OID missing from the table gives null params, and the getters below then throw
		// NullPointerException.
		this((CurveParams) oidByCurve.get(oid));
	}

	/**
	 * Создает параметры на основе указанных параметров кривой.
	 *
	 * @param prime - модуль.
	 * @param order - порядок подгруппы.
	 * @param generator - генератор подгруппы.
	 */
	public GostParamSpec2(byte[] prime, byte[] order, byte[] generator)
	{
		this(CurveParams.intern(prime, order, generator));
	}

	/**
	 * Возвращает параметры кривой.
	 */
	public CurveParams getCurveParams()
	{
		return curveParams;
	}

	public byte[] getPrimeBytes()
	{
		return curveParams.getPrime();
	}
	
	public byte[] getOrderBytes()
	{
		return curveParams.getOrder();
	}
	
	public byte[] getGeneratorBytes()
	{
		return curveParams.getGenerator();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		// Only the curve parameters are compared; the OID is not.
		if (!(obj instanceof GostParamSpec2)) return false;
		GostParamSpec2 that = (GostParamSpec2)obj;
		return curveParams.equals(that.curveParams);
	}

    /**
     * Hashtable enumeration order is unspecified, so if two keys mapped to equal params, either
     * could be returned.
     */
    private static String findOidByParams(CurveParams params)
    {
        for (Enumeration e = oidByCurve.keys(); e.hasMoreElements(); )
        {
            String key = (String) e.nextElement();
            CurveParams curveParams = (CurveParams)oidByCurve.get(key);
            if (curveParams.equals(params))
            {
                return key;
            }
        }
        return null;
    }
    
    public String getOID()
    {
        return oid;
    }

    public String getAlgorithmOID()
    {
        // Returns the same algorithm OID for every instance, whatever the curve.
        return "1.2.643.2.2.4";
    }

	public int getNBits()
	{
		return 1024;
	}

	public String getName()
	{
		return oid != null ? com.melrinia.security.OIDS.getName(oid) : null;
	}

}
