/*
 * Maps known parameter-set constants to integer identifiers, with one static overload per
 * parameter type. Each overload compares the argument with equals in a fixed order and returns the
 * number for the first match. Any other value throws a RuntimeException whose message carries only
 * the hash code.
 */
package com.melrinia.security.ccom;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.core.GOST3410Params;

public class CComParam {
    /**
     * Private, so the class only serves its static methods.
     */
    private CComParam() {
    }

    /**
     * A null argument fails with NullPointerException at the first equals call; an object equal to
     * a listed constant matches even if it is a different instance.
     */
    public static int getParam(GOST28147CipherParams params) {
        if (params.equals(GOST28147CipherParams.DEFAULT_1)) return 23;
        if (params.equals(GOST28147CipherParams.DEFAULT_3)) return 32;
        if (params.equals(GOST28147CipherParams.DEFAULT_4)) return 33;
        if (params.equals(GOST28147CipherParams.DEFAULT_5)) return 34;
        if (params.equals(GOST28147CipherParams.DEFAULT_6)) return 35;
        throw new RuntimeException("unknown params(hashcode): " + params.hashCode());
    }

    /**
     * DEFAULT_2 maps to 10, while DEFAULT_3 through DEFAULT_9 each map to their own index.
     */
    public static int getParam(GOST3410Params params) {
        if (params.equals(GOST3410Params.DEFAULT_2)) return 10;
        if (params.equals(GOST3410Params.DEFAULT_3)) return 3;
        if (params.equals(GOST3410Params.DEFAULT_4)) return 4;
        if (params.equals(GOST3410Params.DEFAULT_5)) return 5;
        if (params.equals(GOST3410Params.DEFAULT_6)) return 6;
        if (params.equals(GOST3410Params.DEFAULT_7)) return 7;
        if (params.equals(GOST3410Params.DEFAULT_8)) return 8;
        if (params.equals(GOST3410Params.DEFAULT_9)) return 9;
        throw new RuntimeException("unknown params(hashcode): " + params.hashCode());
    }

    public static int getParam(GOST3410ECParams params) {
        if (params.equals(GOST3410ECParams.DEFAULT_1)) return 17;
        if (params.equals(GOST3410ECParams.DEFAULT_2)) return 12;
        if (params.equals(GOST3410ECParams.DEFAULT_3)) return 13;
        if (params.equals(GOST3410ECParams.DEFAULT_4)) return 14;
        throw new RuntimeException("unknown params(hashcode): " + params.hashCode());
    }

    /**
     * DEFAULT_5 through DEFAULT_7 give 12, 13 and 14, the same numbers the GOST3410ECParams
     * overload returns for DEFAULT_2 through DEFAULT_4, so a result alone does not show which
     * parameter type it came from.
     */
    public static int getParam(GOST3410ECParams2012 params) {
        if (params.equals(GOST3410ECParams2012.DEFAULT_2))
            return 42;
        if (params.equals(GOST3410ECParams2012.DEFAULT_3))
            return 43;
        if (params.equals(GOST3410ECParams2012.DEFAULT_5))
            return 12;
        if (params.equals(GOST3410ECParams2012.DEFAULT_6))
            return 13;
        if (params.equals(GOST3410ECParams2012.DEFAULT_7))
            return 14;

        throw new RuntimeException("unknown params(hashcode): " + params.hashCode());
    }

}
