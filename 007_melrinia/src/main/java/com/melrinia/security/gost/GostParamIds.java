/*
 * Maps parameter objects to fixed integer ids, with one overload per parameter type, by comparing
 * the argument with known constants through equals in turn. An argument matching none of them
 * raises a RuntimeException carrying its hash code, and a null argument fails on the equals call.
 * The class has only static methods and cannot be instantiated.
 */
package com.melrinia.security.gost;

import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.ui.CurveParams;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.ui.SBox;

public class GostParamIds {
	
	private GostParamIds() {
		// no-instance class
	}
	
	public static int getParamId(SBox sbox) {
		if (sbox.equals(SBox.SBOX_1)) {
			// Only SBOX_1 and SBOX_3 to SBOX_6 are recognised; any other S-box throws.
			return 23;
		} else if (sbox.equals(SBox.SBOX_3)) {
			return 32;
		} else if (sbox.equals(SBox.SBOX_4)) {
			return 33;
		} else if (sbox.equals(SBox.SBOX_5)) {
			return 34;
		} else if (sbox.equals(SBox.SBOX_6)) {
			return 35;
		}
		throw new RuntimeException("unknown params(hashcode): " + sbox.hashCode());
	}

	public static int getParamId(CurveParams curveParams) {
		if (curveParams.equals(CurveParams.paramSet2)) {
			// paramSet2 maps to 10, while paramSet3 to paramSet9 map to their own number, e.g.
			// paramSet5 gives 5.
			return 10;
		} else if (curveParams.equals(CurveParams.paramSet3)) {
			return 3;
		} else if (curveParams.equals(CurveParams.paramSet4)) {
			return 4;
		} else if (curveParams.equals(CurveParams.paramSet5)) {
			return 5;
		} else if (curveParams.equals(CurveParams.paramSet6)) {
			return 6;
		} else if (curveParams.equals(CurveParams.paramSet7)) {
			return 7;
		} else if (curveParams.equals(CurveParams.paramSet8)) {
			return 8;
		} else if (curveParams.equals(CurveParams.paramSet9)) {
			return 9;
		}
		throw new RuntimeException("unknown params(hashcode): " + curveParams.hashCode());
	}

	public static int getParamId(GOST3410ECParams ec2mCurveParams) {
		if (ec2mCurveParams.equals(GOST3410ECParams.DEFAULT_1)) {
			// Ids do not follow the constant order: DEFAULT_1 gives 17, while DEFAULT_2 to
			// DEFAULT_4 give 12 to 14.
			return 17;
		} else if (ec2mCurveParams.equals(GOST3410ECParams.DEFAULT_2)) {
			return 12;
		} else if (ec2mCurveParams.equals(GOST3410ECParams.DEFAULT_3)) {
			return 13;
		} else if (ec2mCurveParams.equals(GOST3410ECParams.DEFAULT_4)) {
			return 14;
		}
		throw new RuntimeException("unknown params(hashcode): " + ec2mCurveParams.hashCode());
	}

	/**
	 * The ids 12, 13 and 14 are also returned for GOST3410ECParams.DEFAULT_2 to 4, so an id does not tell
	 * which parameter type it came from.
	 */
	public static int getParamId(GOST3410ECParams2012 curveDomainSource) {
		// DEFAULT_2 and DEFAULT_3 map to 42 and 43, and DEFAULT_5 to DEFAULT_7 map to 12 to 14;
		// any other constant throws.
		if (curveDomainSource.equals(GOST3410ECParams2012.DEFAULT_2)) {
			return 42;
		} else if (curveDomainSource.equals(GOST3410ECParams2012.DEFAULT_3)) {
			return 43;
		} else if (curveDomainSource.equals(GOST3410ECParams2012.DEFAULT_5)) {
			return 12;
		} else if (curveDomainSource.equals(GOST3410ECParams2012.DEFAULT_6)) {
			return 13;
		} else if (curveDomainSource.equals(GOST3410ECParams2012.DEFAULT_7)) {
			return 14;
		}
		throw new RuntimeException("unknown params(hashcode): " + curveDomainSource.hashCode());
	}

}
