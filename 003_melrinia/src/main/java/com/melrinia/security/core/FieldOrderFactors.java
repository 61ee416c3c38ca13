package com.melrinia.security.core;

/**
 * The distinct prime factors of the multiplicative group order 2^m - 1 of GF(2^m), for the field
 * degrees whose polynomials may be checked for primitivity, each as 32-bit words, most
 * significant first.
 */
public final class FieldOrderFactors {

    private FieldOrderFactors() {
    }

    /**
     * The prime factors of 2^degree - 1, or null for a degree not in the table.
     */
    public static int[][] forDegree(int degree) {
        switch (degree) {
            case 163:
                return new int[][]{
                        {150287},
                        {704161},
                        {110211473},
                        {6, 1899314521},
                        {1, -154374535, 1870779849}
                };
            case 167:
                return new int[][]{
                        {2349023},
                        {234035, -243068269, -417015484, -145151652, 563960801}
                };
            case 173:
                return new int[][]{
                        {730753},
                        {1505447},
                        {16317804, -2104952057},
                        {8418, 244862419, -647239921}
                };
            case 179:
                return new int[][]{
                        {359},
                        {1433},
                        {1, 82159626, 359946155, -968349834, -1595412872, -971580783}
                };
            case 191:
                return new int[][]{
                        {383},
                        {1, -1521365335},
                        {9, 1285426577},
                        {77435, -571013855},
                        {4, -1154659140, 382723817}
                };
            case 233:
                return new int[][]{
                        {1399},
                        {135607},
                        {622577},
                        {79964419, 1711411740, 92150778, 732716762, 1877561751, 654269951}
                };
            case 257:
                return new int[][]{
                        {124565, -757379177},
                        {62649, -726657753, 293776521},
                        {1, 432525890, -157345367, 1737506629, 93578449}
                };
            case 307:
                return new int[][]{
                        {14608903},
                        {85798519},
                        {5, 2012746823},
                        {18, 1643340689},
                        {76754944, 426788975, 415756911, 2076384545, 343540216, -364287431}
                };
            default:
                return null;
        }
    }
}
