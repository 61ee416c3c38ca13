/*
 * Looks up DSTU 4145 elliptic-curve parameter sets by dotted OID string, and maps a parameter set
 * back to its OID. A static initializer fills one shared map with thirty fixed entries, fifteen
 * under each of two OID arcs, before either method can run. After that, both lookups only read the
 * map.
 */
package com.melrinia.security;

import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.DSTU4145ECtoHumanParams;
import com.melrinia.security.sctools.utils.converter.HumanParamsDSTU4145;

import java.util.HashMap;
import java.util.Map;

public final class Dstu4145OidMap {
    /**
     * Raw map from OID string to DSTU4145ECParams. Keys are compared with String equality, so a
     * caller must pass the exact dotted form, with no surrounding whitespace or leading zeros.
     */
    private static final Map oidToParams = new HashMap();
    static {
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


    /**
     * Returns null for any string that is not a key, including a null argument.
     */
    public static DSTU4145ECParams getParamsByOid(String oid) {
        return ((DSTU4145ECParams) oidToParams.get(oid));
    }


    /**
     * Finds the entry by converting both the argument and each stored set to HumanParamsDSTU4145
     * and comparing them with equals. A separately built but value-equal parameter set is
     * therefore still found. Returns null when nothing matches. If several entries compared equal,
     * the key returned would depend on HashMap iteration order.
     */
    public static String findOidByParams(DSTU4145ECParams params) {
        for (Object objectEntry : oidToParams.entrySet()) {
            Map.Entry entry = (Map.Entry) objectEntry;
            HumanParamsDSTU4145 inputHumanParams = DSTU4145ECtoHumanParams.getHumanParams(params);
            HumanParamsDSTU4145 entryPars = DSTU4145ECtoHumanParams.getHumanParams((DSTU4145ECParams) entry.getValue());
            if (entryPars.equals(inputHumanParams)) {
                return (String) entry.getKey();
            }
        }
        return null;
    }
}
