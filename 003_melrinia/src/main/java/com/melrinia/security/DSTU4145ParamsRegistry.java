/*
 * Maps dotted OID strings to predefined DSTU4145ECParams sets and looks them up in both
 * directions. The table is filled once, when the class is loaded. After that no method writes to
 * it, so lookups only read it. Lookup by OID is a single hash probe. Lookup by parameter set scans
 * every entry and compares values with equals, so its cost grows with the table.
 */
package com.melrinia.security;

import com.melrinia.security.core.DSTU4145ECParams;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class DSTU4145ParamsRegistry {
	/**
	 * Holds String keys and DSTU4145ECParams values; it is private and written only in the static
	 * block below.
	 */
	private static final Map oidToParams; // <String OID, DSTU4145ECParams>

	static {
		oidToParams = new HashMap();

		// The 30 keys are all distinct, so each put adds one entry. They come as runs of 10 and 5
		// under one arc, then the same numbering under a second arc, which binds the STD sets.
		oidToParams.put("1.3.6.1.4.1.41892.1.1.3.1.1.2.0", DSTU4145ECParams.DEFAULT_1);
		oidToParams.put("1.3.6.1.4.1.41892.1.1.3.1.1.2.1", DSTU4145ECParams.DEFAULT_2);
		oidToParams.put("1.3.6.1.4.1.41892.1.1.3.1.1.2.2", DSTU4145ECParams.DEFAULT_3);
		oidToParams.put("1.3.6.1.4.1.41892.1.1.3.1.1.2.3", DSTU4145ECParams.DEFAULT_4);
		oidToParams.put("1.3.6.1.4.1.41892.1.1.3.1.1.2.4", DSTU4145ECParams.DEFAULT_5);
		oidToParams.put("1.3.6.1.4.1.41892.1.1.3.1.1.2.5", DSTU4145ECParams.DEFAULT_6);
		oidToParams.put("1.3.6.1.4.1.41892.1.1.3.1.1.2.6", DSTU4145ECParams.DEFAULT_7);
		oidToParams.put("1.3.6.1.4.1.41892.1.1.3.1.1.2.7", DSTU4145ECParams.DEFAULT_8);
		oidToParams.put("1.3.6.1.4.1.41892.1.1.3.1.1.2.8", DSTU4145ECParams.DEFAULT_9);
		oidToParams.put("1.3.6.1.4.1.41892.1.1.3.1.1.2.9", DSTU4145ECParams.DEFAULT_10);

		oidToParams.put("1.3.6.1.4.1.41892.1.1.3.1.2.2.0", DSTU4145ECParams.DEFAULT_11);
		oidToParams.put("1.3.6.1.4.1.41892.1.1.3.1.2.2.1", DSTU4145ECParams.DEFAULT_12);
		oidToParams.put("1.3.6.1.4.1.41892.1.1.3.1.2.2.2", DSTU4145ECParams.DEFAULT_13);
		oidToParams.put("1.3.6.1.4.1.41892.1.1.3.1.2.2.3", DSTU4145ECParams.DEFAULT_14);
		oidToParams.put("1.3.6.1.4.1.41892.1.1.3.1.2.2.4", DSTU4145ECParams.DEFAULT_15);

		oidToParams.put("1.2.804.2.1.1.1.1.3.1.1.2.0", DSTU4145ECParams.DEFAULT_STD_1);
		oidToParams.put("1.2.804.2.1.1.1.1.3.1.1.2.1", DSTU4145ECParams.DEFAULT_STD_2);
		oidToParams.put("1.2.804.2.1.1.1.1.3.1.1.2.2", DSTU4145ECParams.DEFAULT_STD_3);
		oidToParams.put("1.2.804.2.1.1.1.1.3.1.1.2.3", DSTU4145ECParams.DEFAULT_STD_4);
		oidToParams.put("1.2.804.2.1.1.1.1.3.1.1.2.4", DSTU4145ECParams.DEFAULT_STD_5);
		oidToParams.put("1.2.804.2.1.1.1.1.3.1.1.2.5", DSTU4145ECParams.DEFAULT_STD_6);
		oidToParams.put("1.2.804.2.1.1.1.1.3.1.1.2.6", DSTU4145ECParams.DEFAULT_STD_7);
		oidToParams.put("1.2.804.2.1.1.1.1.3.1.1.2.7", DSTU4145ECParams.DEFAULT_STD_8);
		oidToParams.put("1.2.804.2.1.1.1.1.3.1.1.2.8", DSTU4145ECParams.DEFAULT_STD_9);
		oidToParams.put("1.2.804.2.1.1.1.1.3.1.1.2.9", DSTU4145ECParams.DEFAULT_STD_10);

		oidToParams.put("1.2.804.2.1.1.1.1.3.1.2.2.0", DSTU4145ECParams.DEFAULT_STD_11);
		oidToParams.put("1.2.804.2.1.1.1.1.3.1.2.2.1", DSTU4145ECParams.DEFAULT_STD_12);
		oidToParams.put("1.2.804.2.1.1.1.1.3.1.2.2.2", DSTU4145ECParams.DEFAULT_STD_13);
		oidToParams.put("1.2.804.2.1.1.1.1.3.1.2.2.3", DSTU4145ECParams.DEFAULT_STD_14);
		oidToParams.put("1.2.804.2.1.1.1.1.3.1.2.2.4", DSTU4145ECParams.DEFAULT_STD_15);
	}

	public static DSTU4145ECParams getParamsByOid(final String oid) {
		// An OID that is absent, including null since HashMap accepts a null key, yields null
		// rather than an exception.
		return (DSTU4145ECParams) oidToParams.get(oid);
	}

	/**
	 * Parameter sets are matched by value (curve and base point), not by object identity.
	 */
	public static String findOidByParams(final DSTU4145ECParams params) {
		// HashMap iteration order is unspecified, so if two OIDs ever held equal parameter sets,
		// which of them is returned could vary.
		for (Iterator it = oidToParams.entrySet().iterator(); it.hasNext();) {
			final Map.Entry entry = (Map.Entry) it.next();
			// The curve and the base point's coordinates are compared (the human-readable form's
			// converter stands in no part; DSTU4145ECParams.equals compares the same values).
			if (entry.getValue().equals(params)) {
				return (String) entry.getKey();
			}
		}
		// Reached when no stored set equals params, which includes a null argument.
		return null;
	}
}
