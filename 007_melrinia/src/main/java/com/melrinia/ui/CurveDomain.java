package com.melrinia.ui;

/**
 * Curve domain of any word length for {@link PointMultiplier}: modulus and coefficients as
 * big-endian int words.
 */
public interface CurveDomain {
    int getWordCount();

    int[] getModulus();

    int[] getCoeffA();

    int[] getCoeffB();
}
