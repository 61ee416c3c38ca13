/*
 * Holds a point as three word arrays, most significant word first, copying the inputs so that
 * later changes to the caller's arrays do not affect it. The constructors given only x and y set z
 * to one. A precomputation table can be attached and read under the object's lock, and equality
 * and hash use only x and y.
 */
package com.melrinia.security.core;

final class ProjectivePoint {


    public ProjectivePoint(int[] x, int[] y, int[] z) {
        int size = x.length;
        this.x = new int[size];
        this.y = new int[size];
        this.z = new int[size];
        Utils.copy(x, this.x);
        Utils.copy(y, this.y);
        Utils.copy(z, this.z);
    }

    public ProjectivePoint(int[] x, int[] y) {
        int size = x.length;
        this.x = new int[size];
        this.y = new int[size];
        this.z = new int[size];
        Utils.copy(x, this.x);
        Utils.copy(y, this.y);
        // z here is the field this.z; with words stored most significant first, setting the last
        // word makes z equal 1.
        z[size - 1] = 1;
    }

    /**
     * Returns x-coordinate.
     * @return x-coordinate
     */
    public final int[] getX() {
        // The getters return the internal arrays, so writes through them change the point.
        return x;
    }

    /**
     * Returns y-coordinate.
     * @return y-coordinate
     */
    public final int[] getY() {
        return y;
    }

    /**
     * Returns z-coordinate.
     * @return z-coordinate
     */
    public final int[] getZ() {
        return z;
    }

    /** x-coordinate. */
    private final int[] x;

    /** y-coordinate. */
    private final int[] y;

    /** z-coordinate. */
    private final int[] z;

    public ProjectivePoint(byte[] x, byte[] y, int size) {
        // Byte inputs are read big-endian and padded to at least size words.
        this.x = Utils.fromByteArray(x, size);
        this.y = Utils.fromByteArray(y, size);
        this.z = new int[size];
        this.z[size - 1] = 1;
    }


    /** points precomputations table. */
    private ProjectivePoint[] preComp = null;


    /**
     * Return precomputation table.
     * @return precomputation of current point
     */
    public final synchronized ProjectivePoint[] getPreComp() {
        return preComp;
    }

    public final synchronized void setPreComp(ProjectivePoint[] preComp) {
        this.preComp = preComp;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof ProjectivePoint)) {
            return false;
        }

        ProjectivePoint point = (ProjectivePoint) obj;

        if (!BigInt.equals(this.x, point.x)) {
            return false;
        }
        if (!BigInt.equals(this.y, point.y)) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        return BigInt.hashCode(x);
    }


}
