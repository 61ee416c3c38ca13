package com.melrinia.security.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import org.junit.jupiter.api.Test;

class DSTU4145ECParamsTest {

    private static final DSTU4145ECParams P = DSTU4145ECParams.DEFAULT_1;

    @Test
    void knownCurveIsTakenAndCustomCurvesAreChecked() {
        assertSame(P, DSTU4145ECParams.getParams(new int[]{163, 7, 6, 3, 0}, P.getA(), P.getB(), P.getN(), P.getPx(), P.getPy()));

        byte[] notPrime = new BigInteger(1, P.getN()).add(BigInteger.TWO).toByteArray();
        IllegalArgumentException order = assertThrows(IllegalArgumentException.class,
                () -> DSTU4145ECParams.getParams(new int[]{163, 7, 6, 3, 0}, P.getA(), P.getB(), notPrime, P.getPx(), P.getPy()));
        assertEquals("base point order must be prime", order.getMessage());

        IllegalArgumentException poly = assertThrows(IllegalArgumentException.class,
                () -> DSTU4145ECParams.getParams(new int[]{163, 8, 6, 3, 0}, P.getA(), P.getB(), P.getN(), P.getPx(), P.getPy()));
        assertEquals("field polynomial is not primitive", poly.getMessage());
    }
}
