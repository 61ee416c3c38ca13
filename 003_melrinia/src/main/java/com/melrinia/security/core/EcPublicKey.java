package com.melrinia.security.core;

final public class EcPublicKey 
{
	private CurvePoint point; //public key point on a curve specified
	private Curve curve;
	
	/**
	 * Creates the public key from its uncompressed form, the (X,Y)
	 * coordinates of the point.
	 * @param curve curve specified to be used
	 * @param rawX
	 *  			x coordinate of the public key point on the specified curve 
	 * @param rawY
	 *  			Y coordinate of the public key point on the specified curve 
	 */
		
	 public EcPublicKey(Curve curve, byte rawX[], byte rawY[])
	{
		MontgomeryField mf = new MontgomeryField(curve.getLimbsA());
		
		int [] xPositive = Utils.fromByteArray(rawX, 8);
		int [] yPositive = Utils.fromByteArray(rawY, 8);
		
		this.curve=curve;
		this.point=new CurvePoint(xPositive, yPositive);
		
		// Each coordinate must be non-zero, at most 32 bytes, and below the field prime.
		if (MultiPrecisionMath.bitLength(xPositive)==0 || !(rawX.length <= 32)
				|| !(MultiPrecisionMath.compareMagnitude(xPositive,mf.getModulus())<0))
		{
			throw new IllegalArgumentException("condition 0 < Qx < p is not met");
		}
		
		if (MultiPrecisionMath.bitLength(yPositive)==0 || !(rawY.length <= 32) || 
				!(MultiPrecisionMath.compareMagnitude(yPositive,mf.getModulus())<0))
		{
			throw new IllegalArgumentException("condition 0 < Qy < p is not met");
		}

		EcPointMultiplier ptMul = new EcPointMultiplier(curve);
		
		// Rejects coordinates that are in range but do not satisfy the curve equation.
		if (!ptMul.checkPoint(this.point))
		{
			throw new IllegalArgumentException("public key is not a point on the elliptic curve");
		}
	}
	

	/**
	 * Creates the public key from its compressed form: a byte with the
	 * parity of Y followed by the X coordinate. Y is recovered from the
	 * curve equation.
	 * @param curve curve specified to be used
	 * @param raw compressed representation of the public key
	 */
	 public EcPublicKey(Curve curve, byte raw[])
	{
		MontgomeryField mf = new MontgomeryField(curve.getLimbsA());
		
		// The first byte holds only the parity of Y, so it must be 0 or 1.
		if (! (raw.length <= 33) || ! (raw[0]==0 || raw[0]==1))
		{
			throw new IllegalArgumentException("invalid compressed public key specified");
		}
		
        byte[] encX = new byte[raw.length-1];
        System.arraycopy(raw, 1, encX, 0, raw.length-1);
		
		int x[] = Utils.fromByteArray(encX, 8);
		
		if (MultiPrecisionMath.bitLength(x) == 0 ||
				! (MultiPrecisionMath.compareMagnitude(x,mf.getModulus())<0))
		{
			throw new IllegalArgumentException("invalid compressed public key specified");
		}
		
		int y[] = new int[8];
		
		int [] a = curve.getLimbsB();
		int [] b = curve.getLimbsC();

		//y^2 = x^3 + a*x + b
		mf.square(x, y);
		mf.addMod(y, a, y);
		mf.multiplyMod(x, y, y);
		mf.addMod(y, b, y);
		
		// No square root means x is not the X of any curve point.
		if (!mf.modSqrt(y, y)	)
		{
			throw new IllegalArgumentException("invalid compressed public key specified");
		}
		
		
		// The root whose low bit matches the parity byte is chosen; p minus y has the other parity
		// for odd p.
		if (MultiPrecisionMath.testBit(y, 0)!=(raw[0] & 0x1))
		{
			mf.subMod(mf.getNatOps().getZeroVec(), y, y);
		}
		
		this.point=new CurvePoint(x, y);
		this.curve=curve;
	}
	
	 //This constructor does not verify that the point lies on the elliptic curve.
	 EcPublicKey(Curve curve, CurvePoint point)
	{
		this.curve=curve;
		this.point=point;
	}

	 public byte[] getEncodedX()
	{
		return Utils.toByteArray(this.point.getX(), Curve.getByteLength());
	}

	 public byte[] getEncodedY()
	{
		return Utils.toByteArray(this.point.getY(), Curve.getByteLength());
	}

	 public byte[] getCompressedEncoding()
	{
		byte enc[] = Utils.toByteArray(this.point.getX(), Curve.getByteLength());

		byte ret[] = new byte[Curve.getByteLength()+1];
		ret[0] = (byte) MultiPrecisionMath.testBit(this.point.getY(),0);
		System.arraycopy(enc, 0, ret, 1, enc.length);
		
		return ret;
	}
		
	 public Curve getCurve()
	{
		return curve;
	}
	
	/**
	 * precomputes point multiplications
	 * @param maxSlots max slots memory in kB
	 */
	 public synchronized void precompute(int maxSlots)
	{
		// A zero slot count clears any earlier precomputation instead of computing one.
		if (Utils.getWidthByOptLevel(maxSlots)!=0)
		{
			EcPointMultiplier ptmul = new EcPointMultiplier(curve);
			
			CurvePoint[] precomp = ptmul.precomputeWindows(this.point, Utils.getWidthByOptLevel(maxSlots));
			
			this.point.setPrecomputed(precomp);
		}
		else
		{
			this.point.setPrecomputed(null);
		}
	}
	
	
	/**
	 * imports precomputations for speed up computation with detached public key
	 * @param precomputed
	 */
	 public synchronized void restorePrecomputation(byte [] precomputed)
	{
		if (precomputed!=null)
		{
			EcPointMultiplier ptmul = new EcPointMultiplier(curve);
			
			CurvePoint[] precomp = ptmul.decodePrecomp(precomputed);
			
			// The stored precomp[1] is in Montgomery form; it is converted back before comparing
			// with the key point.
			CurvePoint checkPt = new CurvePoint(precomp[1].getX(), precomp[1].getY());
			ptmul.getField().fromMontgomery(checkPt.getX(), checkPt.getX());
			ptmul.getField().fromMontgomery(checkPt.getY(), checkPt.getY());
			//if precomputations are not for current public key
			if (!this.point.equals(checkPt))
			{
				throw new IllegalArgumentException("precomputations are not for current public key");
			}
			
			this.point.setPrecomputed(precomp);
		}
		else
		{
			this.point.setPrecomputed(null);
		}
	}
	
	
	/**
	 * This method exports precomputations with the public key
	 */
	 public synchronized byte[] exportPrecomputation()
	{
		CurvePoint slots[] = this.point.getPrecomputed();
		
		if (slots!=null)
		{
			EcPointMultiplier ptMul = new EcPointMultiplier(curve);
			byte[] out = ptMul.encodePrecomp(slots);
			
			return out;
		}
		else
		{
			// Without precomputation nothing is exported and null is returned.
			return null;
		}
	}

	 CurvePoint getPoint() 
	{
		return this.point;
	}
}
