package com.melrinia.security.pkix.log;

/**
 * Fixed words used as log values for operation names, entry kinds, flags and statuses; LogField
 * prints them by their enum names.
 */
public enum LogValue {
	CERT_REQ_GEN,
	GEN_KEY_PAIR,
	LIST,
	CERT_GEN,
	SIGN_REQ,
	IMPORT,
	EXPORT,
	DELETE,
	FORMAT,
	CREATE_CRL,
	ADD_REVCERT,
	PRIV_KEY_ENTRY,
	SECR_KEY_ENTRY,
	TRUST_CERT_ENTRY,
	UNKNOWN,
	TRUE,
	FALSE,
	MERGE_CRLS, DELTA, FULL, SEARCH_REV, 
	
	NULL, RESOURCE_LOAD, ERROR, OCSP_REQUEST, START;
	
	/**
	 * Returns an array the caller may change freely.
	 */
	public static LogValue [] copyValues() {
		return values().clone();
	}
	
}
