package com.melrinia.security.gost.server;

import com.melrinia.security.OIDS;
import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.GOST3410ECPublicKeyWrapper2012;
import com.melrinia.security.provider.GostPublicKey;
import com.melrinia.security.util.Utils;

import java.security.PublicKey;

/**
 * GOST public keys for Elliptic Curve encryption.
 */
public class GOST3410ECPublicKey2012 extends GOST3410ECPublicKeyWrapper2012 implements PublicKey
{
	/**
	 * Copy constructor: the parameters and coordinates are taken from the wrapper's getters.
	 */
	public GOST3410ECPublicKey2012(GostPublicKey keyWrapper) {
		super(keyWrapper.getCurveParams(), keyWrapper.getPublicX(), keyWrapper.getPublicY());
	}

    /**
     * Builds the key from a single encoded point instead of separate coordinates.
     */
    public GOST3410ECPublicKey2012(GOST3410ECParams2012 params, byte[] encoded) {
        super(params, encoded);
    }

	public GOST3410ECPublicKey2012(GOST3410ECParams2012 params, byte[] x, byte[] y)
	{
	    super(params, x, y);
	}

	@Override
	public String getAlgorithm()
	{
		// The name is derived from the parameters' algorithm OID, so it differs between the two
		// 2012 variants.
		return OIDS.getName(getAlgParams().getAlgorithmOID());
	}

	@Override
	public String getFormat()
	{
		return "RAW";
	}

	/**
	 * Returns the key in the native encoding as hexadecimal string.
	 * 
	 * @return the key in the native encoding as hexadecimal string.
	 */
	@Override
	public String toString()
	{
		// The hex string comes from the inherited getEncoded.
		return Utils.bytesToHex(getEncoded());
	}
}
