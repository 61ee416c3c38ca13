package com.melrinia.security.gost.server;

import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.GOST3410ECParamsWrapper;

import java.security.spec.KeySpec;

/**
 * This class specifies a GOST3410EC public key with its associated parameters.
 */
public class GOST3410ECPublicKeySpec implements KeySpec
{
	/**
	 * The params wrapper is kept by reference, while the coordinates are always copied.
	 */
	private GOST3410ECParamsWrapper params;
	private byte[] qx;
	private byte[] qy;

	/**
	 * Creates a new GOST3410EC public key specification.
	 *
	 * @param p     field modulus
	 * @param a     the first elliptic curve coefficient
	 * @param b     the second elliptic curve coefficient
	 * @param q     order of the subgroup
	 * @param x     x of the generator point
	 * @param y     y of the generator point
	 * @param qx    x of the public point
	 * @param qy    y of the public point
	 */
	public GOST3410ECPublicKeySpec(byte[] p, byte[] a, byte[] b, byte[] q, byte[] x, byte[] y, byte[] qx, byte[] qy)
	{
		// The six curve values are bundled into a wrapper before delegating to the other
		// constructor.
		this(new GOST3410ECParamsWrapper(p, a, b, q, x, y), qx, qy);
	}

	/**
	 * Creates a new GOST3410EC public key specification.
	 *
	 * @param params List of GOST3410EC params, they define the ellipic curve field
	 */
	public GOST3410ECPublicKeySpec(GOST3410ECParamsWrapper params, byte[] qx, byte[] qy)
	{
		this.params = params;
		// Cloning protects the spec from later changes by the caller. A null coordinate throws
		// NullPointerException.
		this.qx = qx.clone();
		this.qy = qy.clone();
	}

	/**
	 * Creates a new GOST3410EC public key specification.
	 *
	 * @param params List of GOST3410EC params, they define the ellipic curve field
	 */
	public GOST3410ECPublicKeySpec(GOST3410ECParams params, byte[] qx, byte[] qy)
	{
		// The core params are wrapped so that all getters go through a single wrapper type.
		this.params = new GOST3410ECParamsWrapper(params);
		this.qx = qx.clone();
		this.qy = qy.clone();
	}

	/**
	 * Returns the field p.
	 *
	 * @return the the field p
	 */
	public byte[] getP()
	{
		return params.getP();
	}

	/**
	 * Returns the first algorithm parameter a.
	 *
	 * @return the the first algorithm parameter a.
	 */
	public byte[] getA()
	{
		return params.getA();
	}

	/**
	 * Returns the second algorithm parameter b.
	 *
	 * @return the the second algorithm parameter b.
	 */
	public byte[] getB()
	{
		return params.getB();
	}

	/**
	 * Returns the order of the subgroup.
	 *
	 * @return the order of the subgroup.
	 */
	public byte[] getQ()
	{
		return params.getQ();
	}

	/**
	 * Returns the first coordinate x of the generator point.
	 *
	 * @return the first coordinate x of the generator point.
	 */
	public byte[] getPx()
	{
		return params.getPx();
	}

	/**
	 * Returns the second coordinate y of the generator point.
	 *
	 * @return the second coordinate y of the generator point.
	 */
	public byte[] getPy()
	{
		return params.getPy();
	}

	

	/**
	 * Returns the x coordinate of the public value q.
	 *
	 * @return the x coordinate of the public value q.
	 */
	public byte[] getQx()
	{
		// Returns a copy so callers cannot alter the stored coordinate.
		return qx.clone();
	}

	/**
	 * Returns the y coordinate of the public value q.
	 *
	 * @return the y coordinate of the public value q.
	 */
	public byte[] getQy()
	{
		return qy.clone();
	}

	/**
	 * Returns the GOST3410EC params.
	 *
	 * @return the GOST3410EC params.
	 */
	public GOST3410ECParams getParams()
	{
		// Returns the unwrapped core params, not the wrapper.
		return params.getParams();
	}
}
