/*
 * Translates parameter-set constants of the core GOST classes into integer codes, with one static
 * overload per parameter type. Each overload tests the listed constants with equals, in order.
 * Anything else throws RuntimeException quoting only its hash code, including unlisted constants
 * such as GOST3410Params.DEFAULT_1 or GOST28147CipherParams.DEFAULT_2.
 */
package com.melrinia.security.ccom;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.GOST3410Params;

public class CComParam{
	
	/**
	 * Private constructor, since the class only offers static lookups.
	 */
	private CComParam(){}
	
	public static int getParam(GOST28147CipherParams key){
		// A null argument fails with NullPointerException at this first equals call.
		if(key.equals(GOST28147CipherParams.DEFAULT_1))
			return 23;
		else if(key.equals(GOST28147CipherParams.DEFAULT_3))
			return 32;
		else if(key.equals(GOST28147CipherParams.DEFAULT_4))
			return 33;
		else if(key.equals(GOST28147CipherParams.DEFAULT_5))
			return 34;
		else if(key.equals(GOST28147CipherParams.DEFAULT_6))
			return 35;
		else 
			throw new RuntimeException("unknown params(hashcode): "+key.hashCode());
	}
	
	public static int getParam(GOST3410Params pSet){
		if(pSet.equals(GOST3410Params.DEFAULT_2))
			return 10;
		else if(pSet.equals(GOST3410Params.DEFAULT_3))
			return 3;
		else if(pSet.equals(GOST3410Params.DEFAULT_4))
			return 4;
		else if(pSet.equals(GOST3410Params.DEFAULT_5))
			return 5;
		else if(pSet.equals(GOST3410Params.DEFAULT_6))
			return 6;
		else if(pSet.equals(GOST3410Params.DEFAULT_7))
			return 7;
		else if(pSet.equals(GOST3410Params.DEFAULT_8))
			return 8;
		else if(pSet.equals(GOST3410Params.DEFAULT_9))
			return 9;
		else 
			throw new RuntimeException("unknown params(hashcode): "+pSet.hashCode());
	}
	
	public static int getParam(GOST3410ECParams pSet){
		if(pSet.equals(GOST3410ECParams.DEFAULT_1))
			return 17;
		else if(pSet.equals(GOST3410ECParams.DEFAULT_2))
			return 12;
		else if(pSet.equals(GOST3410ECParams.DEFAULT_3))
			return 13;
		else if(pSet.equals(GOST3410ECParams.DEFAULT_4))
			return 14;
		else 
			throw new RuntimeException("unknown params(hashcode): "+pSet.hashCode());
	}
	
	public static int getParam(GOST3410ECParams2012 pSet){
		// The 2012 sets DEFAULT_5 to DEFAULT_7 map to the same codes, 12, 13 and 14, as
		// GOST3410ECParams DEFAULT_2 to DEFAULT_4, so the returned code alone does not show which
		// parameter class it came from.
		if (pSet.equals(GOST3410ECParams2012.DEFAULT_2))
			return 42;
		else if (pSet.equals(GOST3410ECParams2012.DEFAULT_3))
			return 43;
		else if (pSet.equals(GOST3410ECParams2012.DEFAULT_5))
			return 12;
		else if (pSet.equals(GOST3410ECParams2012.DEFAULT_6))
			return 13;
		else if (pSet.equals(GOST3410ECParams2012.DEFAULT_7))
			return 14;
		else 
			throw new RuntimeException("unknown params(hashcode): "+pSet.hashCode());
	}
}
