package com.melrinia.security.core;

/**
 * Point on elliptic curve.
 * <p>This class represents a point on elliptic curve with coordinates
 * <code>X</code>, <code>Y</code> and <code>Z</code>.
 * Coordinates are stored in multiprecision form,
 * i.e. as array of int values.</p>
 */

public final class CurvePoint {

	private final int[] coordX;
	private final int[] coordY;
    private final int[] coordZ;
	private CurvePoint[] precomputed = null;

	/**
	 * Create a point <code>(X, Y, Z)</code>.
	 *
	 * @param  	x    		X coordinate
	 * @param  	y   		Y coordinate
	 * @param  	z    		Z coordinate
	 */
	public CurvePoint(int[] x, int[] y, int[] z) {
		// All three arrays take the length of x; y and z are expected to be at least that long.
		int len = x.length;
		coordX = new int[len];
		coordY = new int[len];
        coordZ = new int[len];
		Utils.copy(x, coordX);
		Utils.copy(y, coordY);
        Utils.copy(z, coordZ);
	}
	
	/**
	 * Create a point <code>(X, Y, 1)</code>.
	 *
	 * @param  	x    		X coordinate
	 * @param  	y   		Y coordinate
	 */
	public CurvePoint(int[] x, int[] y) {
		int len = x.length;
		coordX = new int[len];
		coordY = new int[len];
		coordZ = new int[len];
		Utils.copy(x, coordX);
		Utils.copy(y, coordY);
        // Z is set to one in the last word, which gives the affine point (X, Y, 1).
        coordZ[len - 1] = 1;
	}

    /**
     * Returns the internal array rather than a copy, so writes by the caller change this point.
     */
    public final int[] getX() {
        return coordX;
    }

    public final int[] getY() {
        return coordY;
    }

    public final int[] getZ() {
        return coordZ;
    }

	/**
	 * Create a point <code>(X, Y, 1)</code> from byte array.
	 *
	 * @param  	x    		X coordinate
	 * @param  	y   		Y coordinate
	 * @param  	len			used coordinate length in ints
	 */
	public CurvePoint(byte[] x, byte[] y, int len) {
		coordX = Utils.fromByteArray(x, len);
		coordY = Utils.fromByteArray(y, len);
        coordZ = new int[len];
        coordZ[len - 1] = 1;
	}

	/**
	 * The table is cached per point; the lock on both accessors makes a set from one thread
	 * visible to readers on another.
	 */
	public final synchronized CurvePoint[] getPrecomputed() {
		return precomputed;
	}
	
	public final synchronized void setPrecomputed(CurvePoint[] precomputed) {
		this.precomputed = precomputed;
	}

	/**
	 * Calculate a hash code for this point.
	 *
	 * @return	the hash code
	 */
	@Override
	public final int hashCode() {
		// Hashes X only, which agrees with equals: points that are equal by X and Y always share
		// X.
		return MultiPrecisionMath.hashCode(coordX);
	}

	/**
	 * Compares an object for equality by X and Y coordinates.
	 * 
	 * @param	o	the object to compare with
	 * 
	 * @return	<code>true</code> if the object is the same as that,
	 * 			<code>false</code> otherwise
	 */
	@Override
	public final boolean equals(Object o) {		
	    // Z is not compared, so two points with different Z are treated as equal when X and Y
	    // match.
	    if (o == this)
		    return true;
		if (!(o instanceof CurvePoint))
			return false;
		CurvePoint other = (CurvePoint) o;
	    if (!MultiPrecisionMath.equals(coordX, other.coordX))
	    	return false;
	    if (!MultiPrecisionMath.equals(coordY, other.coordY))
		    return false;
	    return true;
	}
}
