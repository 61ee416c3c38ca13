package com.melrinia.security;

import com.melrinia.security.core.SBox;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements a mapping between the string representation of ASN.1 Object
 * Identifiers (OID) and the GOST 28147-89 SBOX.
 */
public final class GostParamsRegistry
{
    /**
     * The map is filled once in the static block and only read afterwards. The lookup key is the
     * dotted OID string.
     */
    private static final Map oidToParams = new HashMap();

    static {
        // -----------------------------------------------------
        // Registration of all params (1.3.6.1.4.1.41892.1.1.1.1.1):

        oidToParams.put("1.3.6.1.4.1.41892.1.1.1.1.1.0", SBox.sBox1);
        // The OID arcs run from .0 to .16 and map in order to sBox1 through sBox17, so arc n
        // selects sBox n+1.
        oidToParams.put("1.3.6.1.4.1.41892.1.1.1.1.1.1", SBox.sBox2);
        oidToParams.put("1.3.6.1.4.1.41892.1.1.1.1.1.2", SBox.sBox3);
        oidToParams.put("1.3.6.1.4.1.41892.1.1.1.1.1.3", SBox.sBox4);
        oidToParams.put("1.3.6.1.4.1.41892.1.1.1.1.1.4", SBox.sBox5);
        oidToParams.put("1.3.6.1.4.1.41892.1.1.1.1.1.5", SBox.sBox6);
        oidToParams.put("1.3.6.1.4.1.41892.1.1.1.1.1.6", SBox.sBox7);
        oidToParams.put("1.3.6.1.4.1.41892.1.1.1.1.1.7", SBox.sBox8);
        oidToParams.put("1.3.6.1.4.1.41892.1.1.1.1.1.8", SBox.sBox9);
        oidToParams.put("1.3.6.1.4.1.41892.1.1.1.1.1.9", SBox.sBox10);
        oidToParams.put("1.3.6.1.4.1.41892.1.1.1.1.1.10", SBox.sBox11);
        oidToParams.put("1.3.6.1.4.1.41892.1.1.1.1.1.11", SBox.sBox12);
        oidToParams.put("1.3.6.1.4.1.41892.1.1.1.1.1.12", SBox.sBox13);
        oidToParams.put("1.3.6.1.4.1.41892.1.1.1.1.1.13", SBox.sBox14);
        oidToParams.put("1.3.6.1.4.1.41892.1.1.1.1.1.14", SBox.sBox15);
        oidToParams.put("1.3.6.1.4.1.41892.1.1.1.1.1.15", SBox.sBox16);
        oidToParams.put("1.3.6.1.4.1.41892.1.1.1.1.1.16", SBox.sBox17);
    }

    /**
     * Maps a string-reperesented OID to GOST-2814789 params.
     * 
     * @param OID
     *            the OID to look up
     * @return the associated GOST 28147-89 params or {@code null} if the OID is not registered
     */
    public static SBox getParams(String OID) {
        // An unregistered or null OID gives null, so callers must check the result before using
        // it.
        return (SBox) oidToParams.get(OID);
    }
}
