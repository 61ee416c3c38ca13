package com.melrinia.security.file.iit;

import com.melrinia.security.token.melrinia.integra.BigIntArrays;

/**
 * Класс, представляющий точку на эллиптической кривой в проективных координатах.
 * 
 */
final class ProjectivePoint {

    private long[] xCoord;
    private long[] yCoord;
    private long[] zCoord;
    private ProjectivePoint[] multiples = null;

    /**
     * Конструктор
     * 
     * @param x
     *            аффинная координата точки по X
     * @param y
     *            аффинная координата точки по Y
     */
    public ProjectivePoint(long[] x, long[] y) {
        // All three arrays use x's length and are new copies, so later changes to the caller's
        // arrays do not reach the point. y must not be longer than x.
        this.xCoord = new long[x.length];
        this.yCoord = new long[x.length];
        this.zCoord = new long[x.length];
        BigIntArrays.copyAligned(x, this.xCoord);
        BigIntArrays.copyAligned(y, this.yCoord);
        // Z is set to the value 1 by putting 1 in the last, least significant word, so the affine
        // input keeps its value.
        this.zCoord[0 + (x.length - 1)] = 1;
    }

    /**
     * Конструктор
     * 
     * @param x
     *            аффинная координата точки по X
     * @param y
     *            аффинная координата точки по Y
     * @param length
     *            длина координат в элементах long
     */
    public ProjectivePoint(byte[] x, byte[] y, int length) {
        // The byte coordinates are converted to exactly length words; Z gets the same length.
        this.xCoord = BigIntArrays.fromBytes(x, length);
        this.yCoord = BigIntArrays.fromBytes(y, length);
        this.zCoord = new long[length];
        this.zCoord[0 + (length - 1)] = 1;
    }

    /**
     * @return OX-координата
     */
    public final long[] getXCoord() {
        // The internal array is returned, not a copy, so a caller's writes change this point.
        return xCoord;
    }

    /**
     * @return OY-координата
     */
    public final long[] getYCoord() {
        return yCoord;
    }

    /**
     * @return OZ-координата
     */
    public final long[] getZCoord() {
        return zCoord;
    }

    /**
     * @return таблица, содержащая множители
     */
    public synchronized final ProjectivePoint[] getMultiples() {
        return multiples;
    }

    /**
     * Equality compares X and Y only and ignores Z and the multiples table. Two projective
     * representations of one point with different Z therefore compare unequal unless their X and Y
     * words also match.
     */
    public final boolean equals(Object other) {
        if (other == this) return true;
        if ( !(other instanceof ProjectivePoint)) return false;

        ProjectivePoint that = (ProjectivePoint)other;
        if ( !BigIntArrays.equalValues(this.xCoord, that.xCoord)) return false;
        if ( !BigIntArrays.equalValues(this.yCoord, that.yCoord)) return false;
        return true;
    }

    /**
     * The hash uses X only, which is consistent with equals() since equal points share X.
     */
    public final int hashCode() {
        return BigIntArrays.computeHash(this.xCoord);
    }
}
