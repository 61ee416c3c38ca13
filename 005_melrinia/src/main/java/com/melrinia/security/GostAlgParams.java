package com.melrinia.security;

/**
 * GOST algorithm parameters; the same parameters as 001's AlgParamSpec, under the names used here.
 */
public interface GostAlgParams extends AlgParamSpec {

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

	@Override
	default boolean isLegacy() {
		return isTestSet();
	}

	@Override
	default String getOID() {
		return getCurveName();
	}

	@Override
	default String getAlgorithmOID() {
		return getOid();
	}

	@Override
	default int getNBits() {
		return getKeySize();
	}

	@Override
	default String getName() {
		return getParamSetId();
	}
}
