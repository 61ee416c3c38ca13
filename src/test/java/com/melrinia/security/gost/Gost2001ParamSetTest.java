package com.melrinia.security.gost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.melrinia.ui.CurveParams;
import org.junit.jupiter.api.Test;

/** 007's GOST R 34.10-94 parameter sets are found from their OIDs, and their OIDs from the sets. */
class Gost2001ParamSetTest {

    @Test
    void exchangeSetsKeepTheirOwnOids() {
        assertSame(CurveParams.paramSet7, new Gost2001ParamSet("1.2.643.2.2.33.1").getCurveParams());
        assertEquals("1.2.643.2.2.33.1", new Gost2001ParamSet(CurveParams.paramSet7).getOID());
        assertEquals("1.2.643.2.2.33.3", new Gost2001ParamSet(CurveParams.paramSet9).getOID());
    }
}
