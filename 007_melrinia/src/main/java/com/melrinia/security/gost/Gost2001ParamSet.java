package com.melrinia.security.gost;

import com.melrinia.ui.GostParamSpec2;
import com.melrinia.ui.CurveParams;

/**
 * A subclass of {@link GostParamSpec2} that has a built-in legacy parameter
 * set embedded.
 */
public class Gost2001ParamSet extends GostParamSpec2 {

	/**
	 * The three embedded arrays are passed as prime, order and generator in that order, and
	 * isLegacy compares them in the same order.
	 */
	private final static byte[] paramA = { -43, 0, 17, 104, -14, 127, 30, 75, -73, -74, 55, 6, -80, 101, 16, 89,
			-74, 76, 53, 4, -31, 43, 53, -57, -10, -62, 89, 98, -38, -47, 76, -93, 118, 23, -21, -76, -89, 15, -117,
			-42, -48, 108, 90, 2, -122, -24, -70, -123, 105, 81, 107, 54, 125, -32, 53, -65, 95, -128, -25, 100, 33,
			-51, -20, 45, -36, -48, -106, 125, -92, 120, 68, 44, 50, 83, -90, 87, -88, 50, 20, -126, 20, -110, -51,
			-52, 71, -10, 81, 58, -84, 88, -26, -29, 122, 75, -48, 10, 76, -46, -121, -87, 56, -89, -30, 125, 103,
			-105, -19, -5, 93, 111, -84, 26, -26, -12, -13, -103, -102, -101, -117, -32, 9, -84, 124, 87, 106, 17, 85,
			61 };

	private final static byte[] paramB = { -124, 57, 65, 93, -19, -64, 63, 40, -127, 63, 42, 11, -20, 118, 17, 34,
			19, -39, 28, -57, 29, 85, 40, -19, 6, -110, 45, -74, 66, -8, 68, -59 };

	private final static byte[] paramC = { 111, -64, 22, -23, -117, 96, 61, 108, -55, -119, 96, 61, -56, 56, -4,
			-101, -98, -115, 4, -1, -95, -101, 14, -4, -82, -45, 78, 16, 62, -84, -6, 111, -75, 105, -90, -121, 25, 0,
			19, -1, -99, -128, 101, 32, -100, -49, -19, 127, -78, -121, 52, 100, -14, 95, -104, -65, -31, 90, 89,
			-107, 56, -28, -55, -31, 117, 60, -54, 1, -54, -105, 61, 74, -24, -104, 119, -127, -9, 127, -96, -84, 44,
			-116, 64, 7, -101, 64, -19, 31, -117, 87, 120, -127, -48, -46, 64, 7, 96, -42, 101, -32, 99, -97, 83, -15,
			125, -128, 90, 63, -57, -70, -37, -70, -103, -112, -19, -21, 37, -107, -80, 93, 29, -67, -104, -41, -120,
			-19, 57, -53 };

	private static Gost2001ParamSet instance = null;

	/**
	 * Creates an instance from the given parameters.
	 * 
	 * @param key
	 *            the parameters
	 */
	public Gost2001ParamSet(CurveParams key) {
		super(key);
	}

	/**
	 * Creates an instance from the given alias name.
	 * 
	 * @param name
	 *            an alias name
	 */
	public Gost2001ParamSet(String name) {
		super(name);
	}

	/**
	 * Creates an instance with the given parameters.
	 * 
	 * @param prime
	 *            the prime
	 * @param order
	 *            the order
	 * @param generator
	 *            the generator
	 */
	public Gost2001ParamSet(byte[] prime, byte[] order, byte[] generator) {
		super(prime, order, generator);
	}

	/**
	 * Returns the shared instance built from the legacy parameter set.
	 */
	public static Gost2001ParamSet getInstance() {
		if (instance == null)
			instance = new Gost2001ParamSet(paramA, paramB, paramC);
		return instance;
	}

	/**
	 * Returns <code>true</code> if this parameter set is the same as the legacy
	 * parameter set embedded in this class, false otherwise.
	 */
	public boolean isLegacy() {
		return ByteUtils.equals(this.getCurveParams().getPrime(), paramA)
				&& ByteUtils.equals(this.getCurveParams().getOrder(), paramB)
				&& ByteUtils.equals(this.getCurveParams().getGenerator(), paramC);
	}

}
