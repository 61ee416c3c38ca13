package com.melrinia.security.ccom;

import com.melrinia.ui.CipherKey;
import com.melrinia.ui.ParamSet1994;
import com.melrinia.ui.ParamSet2001;
import com.melrinia.ui.ParamSet2012;

public class CComParam{
	
	private CComParam(){}
	
	/**
	 * Maps each parameter set to the numeric identifier the native library expects. An unknown set
	 * throws, reporting only its hash code; a null argument fails on equals.
	 */
	public static int getParam(CipherKey key){
		if(key.equals(CipherKey.CCOM_PARAM_23))
			return 23;
		else if(key.equals(CipherKey.CCOM_PARAM_32))
			return 32;
		else if(key.equals(CipherKey.CCOM_PARAM_33))
			return 33;
		else if(key.equals(CipherKey.CCOM_PARAM_34))
			return 34;
		else if(key.equals(CipherKey.CCOM_PARAM_35))
			return 35;
		else 
			throw new RuntimeException("unknown params(hashcode): "+key.hashCode());
	}
	
	public static int getParam(ParamSet1994 pSet){
		if(pSet.equals(ParamSet1994.CCOM_PARAM_10))
			return 10;
		else if(pSet.equals(ParamSet1994.CCOM_PARAM_3))
			return 3;
		else if(pSet.equals(ParamSet1994.CCOM_PARAM_4))
			return 4;
		else if(pSet.equals(ParamSet1994.CCOM_PARAM_5))
			return 5;
		else if(pSet.equals(ParamSet1994.CCOM_PARAM_6))
			return 6;
		else if(pSet.equals(ParamSet1994.CCOM_PARAM_7))
			return 7;
		else if(pSet.equals(ParamSet1994.CCOM_PARAM_8))
			return 8;
		else if(pSet.equals(ParamSet1994.CCOM_PARAM_9))
			return 9;
		else 
			throw new RuntimeException("unknown params(hashcode): "+pSet.hashCode());
	}
	
	public static int getParam(ParamSet2001 pSet){
		if(pSet.equals(ParamSet2001.CCOM_PARAM_17))
			return 17;
		else if(pSet.equals(ParamSet2001.CCOM_PARAM_12))
			return 12;
		else if(pSet.equals(ParamSet2001.CCOM_PARAM_13))
			return 13;
		else if(pSet.equals(ParamSet2001.CCOM_PARAM_14))
			return 14;
		else 
			throw new RuntimeException("unknown params(hashcode): "+pSet.hashCode());
	}
	
	/**
	 * Sets 12 to 14 return the same numbers as the matching 2001 sets.
	 */
	public static int getParam(ParamSet2012 pSet){
		if (pSet.equals(ParamSet2012.CCOM_PARAM_42))
			return 42;
		else if (pSet.equals(ParamSet2012.CCOM_PARAM_43))
			return 43;
		else if (pSet.equals(ParamSet2012.CCOM_PARAM_12))
			return 12;
		else if (pSet.equals(ParamSet2012.CCOM_PARAM_13))
			return 13;
		else if (pSet.equals(ParamSet2012.CCOM_PARAM_14))
			return 14;
		else 
			throw new RuntimeException("unknown params(hashcode): "+pSet.hashCode());
	}
}
