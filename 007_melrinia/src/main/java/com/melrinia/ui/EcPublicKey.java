package com.melrinia.ui;

import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.MultiPrecisionMath;

import com.melrinia.security.core.CurvePoint;

/**
 * <code>EcPublicKey</code> holds elliptic curve public key.
 *
 */
public final class EcPublicKey {

    private final CurvePoint point;
    private final GOST3410ECParams curve;
    
    /**
     * Create new EC public key using encoded compressed curve point.
     * @param curve curve parameters
     * @param pubkey compressed bytes of public key.
     */
    public EcPublicKey(GOST3410ECParams curve,byte[]pubkey) {
    	MontgomeryField field = new MontgomeryField(curve.getModulus());
    	
        // Compressed format: one prefix byte holding the parity of y (0 or 1), followed by at most
        // 32 bytes of x.
        int prefix = pubkey[0];
        
        if( pubkey.length > 33 ||
            (prefix != 0 && prefix != 1) )
            throw new IllegalArgumentException("invalid compressed public key specified");
        
        final byte[] subkey = new byte[pubkey.length - 1];
        
        System.arraycopy(pubkey, 1, subkey, 0, pubkey.length - 1);
        
        // x must satisfy 0 < x < p; zero or values at or above the modulus are rejected.
        int x[] = ByteCodec2.bytesToInts(subkey, 8);
        
        if(MultiPrecisionMath.bitLength(x) == 0    ||
                MultiPrecisionMath.compareMagnitude(x,field.getModulus()) >= 0)       
                throw new IllegalArgumentException("invalid compressed public key specified");
        
        int z[] = new int[8];
        int[] a = curve.getCoeffA();
        int[] b = curve.getCoeffB();
        
        // calculate z
    	field.mulReduce(x,x,z);
    	// z becomes x^3 + a*x + b, the right-hand side of the curve equation y^2 = x^3 + ax + b.
    	field.modAdd(z,a,z);
    	field.mulReduce(x,z,z);
    	field.modAdd(z,b,z);
    	
    	// Fails when the right-hand side has no square root, meaning no point on the curve has
    	// this x.
    	if(!field.modSqrt(z,z))
    		throw new IllegalArgumentException("invalid compressed public key specified");
    	
    	int q = MultiPrecisionMath.testBit(z, 0);
    	
    	// Of the two roots y and p - y, keeps the one whose lowest bit matches the prefix byte.
    	if((pubkey[0] & 1) != q) {
    		field.modSub(field.getModulus(),z,z);
    	}
    	
    	point = new CurvePoint(x, z);
    	this.curve = curve;
    }

	/**
	 * Builds a key from raw coordinates, rejecting zero, coordinates over 32 bytes, values not
	 * below p, and points off the curve.
	 */
	public EcPublicKey(GOST3410ECParams curve,byte[] xval, byte[] yval) {
    	MontgomeryField field = new MontgomeryField(curve.getModulus());
    	int x[] = ByteCodec2.bytesToInts(xval, 8);
        int y[] = ByteCodec2.bytesToInts(yval, 8);
        
        this.curve = curve;
        
        // The point is built before validation; an invalid key still fails by exception, so no
        // invalid instance is returned.
        point = new CurvePoint(x, y);
        
        if(MultiPrecisionMath.bitLength(x) == 0    ||
        		xval.length > 32 ||
                MultiPrecisionMath.compareMagnitude(x,field.getModulus()) >= 0)       
            throw new IllegalArgumentException("condition 0 < Qx < p is not met");
        
        if(MultiPrecisionMath.bitLength(y) == 0    ||
        		yval.length > 32 ||
                MultiPrecisionMath.compareMagnitude(y,field.getModulus()) >= 0)       
            throw new IllegalArgumentException("condition 0 < Qy < p is not met");
        
        PointMultiplier mul = new PointMultiplier(curve);
        if(!mul.isValidPoint(point))
        	throw new IllegalArgumentException("public key is not a point on the elliptic curve");
    }

	/*package*/ EcPublicKey(GOST3410ECParams curve,CurvePoint point) {
		this.curve = curve;
		this.point = point;
	}
	
	/**
	 * @return encoded X coordinate of the EC point.
	 */
	public byte[] getEncodedX() {
		return ByteCodec2.intsToBytes(point.getX(), GOST3410ECParams.getNbyte());
	}
	
	/**
	 * @return encoded Y coordinate of the EC point.
	 */
	public byte[] getEncodedY() {
		return ByteCodec2.intsToBytes(point.getY(), GOST3410ECParams.getNbyte());
	}
	
	public byte[] getCompressed() {
		byte[] xval = ByteCodec2.intsToBytes(point.getX(), GOST3410ECParams.getNbyte());
		byte[] result = new byte[GOST3410ECParams.getNbyte() + 1];
		
		// Layout matches the compressed constructor: parity bit of y, then x.
		result[0] = (byte)MultiPrecisionMath.testBit(point.getY(), 0);
		System.arraycopy(xval, 0, result, 1, xval.length);
		return result;
	}
	
    /**
     * @return Curve that this key is built on.
     */
    public GOST3410ECParams getCurve() {
        return curve;
    }

    /**
     * Set precomputation window width for use in fast point multiplication.
     * @param w1 precompute window width
     */
    public synchronized void setPrecomputeWidth(int w1) {    	
    	// A normalized width of zero clears any precomputed table instead of building one.
    	if(ByteCodec2.incrementIfInRange(w1)!=0) {
    		PointMultiplier mul = new PointMultiplier(curve);
    		CurvePoint P[] = mul.buildFixedTable(point,ByteCodec2.incrementIfInRange(w1));
    		point.setPrecomputed(P);
    	} else {
    		point.setPrecomputed(null);
    	}
    }
    
    /**
     * @param precomputes table of precomputed points coded as bytes
     * previously returned by the getPrecomputedBytes call.
     */
    public synchronized void setPrecomputedBytes(byte[] precomputes) {
    	if(precomputes != null) {
    		PointMultiplier mult = new PointMultiplier(curve);
    		CurvePoint[] t = mult.decodeTable(precomputes);
    		// Entry 1 of the table holds the key point in Montgomery form; it is converted back
    		// and compared so that a table for another key is refused.
    		CurvePoint n = new CurvePoint(t[1].getX(), t[1].getY());
    		
    		// Convert from Montgomery form
    		mult.getField().fromMont(n.getX(), n.getX());
            mult.getField().fromMont(n.getY(), n.getY());
    		
    		if(!point.equals(n))
    			throw new IllegalArgumentException("precomputations are not for current public key");
    		point.setPrecomputed(t);
    	} else {
    		point.setPrecomputed(null);
    	}
    }
    
    /**
     * @return table of precomputed points serialized to byte
     * array that can be passed to the setPrecomputedBytes call,
     * or null if there is none.
     */
    public synchronized byte[] getPrecomputedBytes() {
    	CurvePoint[] t = point.getPrecomputed();
    	if(t != null) {
    		PointMultiplier mult = new PointMultiplier(curve);
    		return mult.encodeTable(t);
    	} else {
    		return null;
    	}
    }
    
    CurvePoint getPoint() {
     	return point;
    }
}
