package com.melrinia.security;

/**
 * GOST algorithm parameters
 */
public interface GostAlgParams {

	/**
	 * Checks for test set parameters
	 */
	boolean isTestSet();

	/**
	 * Returns curve name
	 */
	String getCurveName();

	/**
	 * Returns oid of parameters
	 */
	String getOid();

	/**
	 * Returns key size
	 */
	int getKeySize();

	/**
	 * Returns key parameter specification
	 */
	String getParamSetId();
}
