/*
 * Holds the field parameters, mode, coefficient b, subgroup order and generator coordinates of a
 * binary-field elliptic curve, and builds a CurveData from them whenever convert is called. The
 * public constructor checks the values by handing them to BinaryEcCurve.fromCoefficients and then
 * copies every array. The other constructor calls convert on a different Dstu4145ParamsBase and
 * takes cloned arrays from the CurveData it returns. The getters hand out clones, not the stored
 * arrays.
 */
package com.melrinia.security.token.melrinia.integra;

import java.util.Arrays;

public final class CurveParameters extends Dstu4145ParamsBase implements ValidationErrors {
	private int[] params;

	private byte mode;

	/** The B-parameter */
	private byte[] coefficientB;

	/**
	 * n - The subgroup order by a generation point G.
	 * The generation point G fit every condition:
	 * G.y^2 + G.x*G.y = G.x^3 + a*x^2 + b, where G.x and G.y are the point coordinates
	 */
	private byte[] order;

	/** the G point X coordinate */
	private byte[] generatorX;

	/** the G point Y coordinate */
	private byte[] generatorY;

	public CurveParameters(
		int[] params, byte mode,
		byte[] coefficientB, byte[] order,
		byte[] generatorX, byte[] generatorY) {
		super();
		// Validation runs before any field is assigned, so invalid values throw
		// ValidationException and no object is created.
		validate(params, mode, coefficientB, order, generatorX, generatorY);
		this.mode	= mode;
		this.params	= params.clone();
		this.coefficientB	= BitStringValue.ByteArrays.copy(coefficientB);
		this.order	= BitStringValue.ByteArrays.copy(order);
		this.generatorX	= BitStringValue.ByteArrays.copy(generatorX);
		this.generatorY	= BitStringValue.ByteArrays.copy(generatorY);
	}

	/**
	 * An IllegalArgumentException raised while building the curve becomes a ValidationException
	 * with the same message. Any other exception passes through unchanged.
	 */
	private static void validate(
		final int[] params, final byte mode,
		final byte[] coefficientB, final byte[] order,
		final byte[] generatorX, final byte[] generatorY) {
		try {
			BinaryEcCurve.fromCoefficients(params, mode, coefficientB, order, generatorX, generatorY);
		} catch( IllegalArgumentException ex) {
			throw new ValidationException(ex.getMessage());
		}
	}

	public CurveParameters(Dstu4145ParamsBase parent) {
		super();
		// The cast requires parent.convert to return a CurveData. Any other result throws
		// ClassCastException.
		CurveData data = (CurveData) parent.convert();
		this.params	= data.getParams();
		this.mode	= data.getMode();
		this.coefficientB	= data.getCoefficientB();
		this.order	= data.getOrder();
		this.generatorX	= data.getGeneratorX();
		this.generatorY	= data.getGeneratorY();
	}

	/**
	 * First checks for cleared fields: a null array throws PARAMS_CLEARED. The values are then
	 * validated again and passed to CurveData, which requires b, the order and both coordinates to
	 * be (params[0] + 7) / 8 bytes long. For example, a 163-bit field needs 21 bytes each.
	 */
	private CurveData buildEngine() {
		if (		this.params == null
		||	this.coefficientB == null
		||	this.order == null
		||	this.generatorX == null
		||	this.generatorY == null	)
			throw new ValidationException(ValidationException.ErrorCode.PARAMS_CLEARED);
		CurveParameters.validate(this.params, this.mode, this.coefficientB,
				this.order, this.generatorX, this.generatorY);
		return new CurveData(params, mode, coefficientB, order, generatorX, generatorY);
	}

	public final byte getMode() {
		return this.mode;
	}

	public final byte[] getCoefficientB() {
		return this.coefficientB.clone();
	}

		public final int[] getParams() {
		return this.params.clone();
	}

	public final byte[] getOrder() {
		return this.order.clone();
	}

	public final byte[] getGeneratorX() {
		return this.generatorX.clone();
	}

	public final byte[] getGeneratorY() {
		return this.generatorY.clone();
	}

	/**
	 * hashCode and equals cover the same six fields, and Arrays compares by content. Two instances
	 * built from equal arrays are therefore equal and hash alike.
	 */
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(this.generatorX);
		result = prime * result + Arrays.hashCode(this.generatorY);
		result = prime * result + this.mode;
		result = prime * result + Arrays.hashCode(this.coefficientB);
		result = prime * result + Arrays.hashCode(this.params);
		result = prime * result + Arrays.hashCode(this.order);
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) 
			return true;
		if (obj == null) 
			return false;
		if (this.getClass() != obj.getClass()) 
			return false;
		CurveParameters other = (CurveParameters)obj;
		if (!Arrays.equals(this.generatorX, other.generatorX))
			return false;
		if (!Arrays.equals(this.generatorY, other.generatorY))
			return false;
		if (this.mode != other.mode)
			return false;
		if (!Arrays.equals(this.coefficientB, other.coefficientB))
			return false;
		if (!Arrays.equals(this.params, other.params))
			return false;
		if (!Arrays.equals(this.order, other.order))
			return false;
		return true;
	}

	@Override
	protected final Object convert() {
		return buildEngine();
	}

}
