package com.melrinia.security;

import com.melrinia.security.core.SboxSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a dotted OID string to fixed S-box parameters; the map is filled once at class load and
 * never changed.
 */
public final class OidCipherParamsRegistry {

    private static final Map paramsByOid = new HashMap ();

    static {
        // Keys end in 0 to 16 under one common branch, one entry per PARAMS constant.
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.0", SboxSource.PARAMS_0 );
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.1", SboxSource.PARAMS_1 );
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.2", SboxSource.PARAMS_2);
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.3", SboxSource.PARAMS_3);
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.4", SboxSource.PARAMS_4 );

        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.5", SboxSource.PARAMS_5);
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.6", SboxSource.PARAMS_6 );
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.7", SboxSource.PARAMS_7 );
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.8", SboxSource.PARAMS_8);
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.9", SboxSource.PARAMS_9);

        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.10", SboxSource.PARAMS_10);
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.11", SboxSource.PARAMS_11);
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.12", SboxSource.PARAMS_12);
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.13", SboxSource.PARAMS_13);
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.14", SboxSource.PARAMS_14);

        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.15", SboxSource.PARAMS_15 );
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.16", SboxSource.PARAMS_16 );
    }

    /**
     * Unknown OIDs, or null, give null; callers must check.
     */
    public static SboxSource getCipherParams(String oid) {
        return (SboxSource) paramsByOid.get(oid);
    }
}
