/*
 * Static lookup from dotted OID strings to predefined SBox tables, filled once when the class
 * loads. getCipherParams does an exact string match and returns null for any OID that is not
 * registered. The map is not changed after the static block, so reads after class initialisation
 * see the full table.
 */
package com.melrinia.security;

import com.melrinia.security.core.SBox;

import java.util.HashMap;
import java.util.Map;

public final class OidCipherParamsRegistry {

    private static final Map paramsByOid = new HashMap ();

    static {
        // OID suffix n maps to sBox n+1, e.g. ending .0 gives sBox1 and ending .16 gives sBox17.
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.0", SBox.sBox1 );
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.1", SBox.sBox2 );
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.2", SBox.sBox3);
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.3", SBox.sBox4);
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.4", SBox.sBox5 );

        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.5", SBox.sBox6);
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.6", SBox.sBox7 );
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.7", SBox.sBox8 );
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.8", SBox.sBox9);
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.9", SBox.sBox10);

        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.10", SBox.sBox11);
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.11", SBox.sBox12);
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.12", SBox.sBox13);
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.13", SBox.sBox14);
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.14", SBox.sBox15);

        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.15", SBox.sBox16 );
        paramsByOid.put("1.3.6.1.4.1.41892.1.1.1.1.1.16", SBox.sBox17 );
    }

    public static SBox getCipherParams(String oid) {
        // The cast is needed because the map is raw; every value put is an SBox.
        return (SBox) paramsByOid.get(oid);
    }
}
