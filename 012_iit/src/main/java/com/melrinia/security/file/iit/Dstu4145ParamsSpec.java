package com.melrinia.security.file.iit;

import com.melrinia.security.gepard.SignParamsSpec;

/**
 * Параметры криптографических алгоритмов (эллиптическая кривая) для цифровой
 * подписи ДСТУ 4145-2002.
 */
public final class Dstu4145ParamsSpec implements SignParamsSpec {
	private final BinaryCurve curve;

	static {
		// Builds specs for both 256-bit curves so their curve constants load with this class.
		new Dstu4145ParamsSpec(BinaryCurve.curve257Public);
		new Dstu4145ParamsSpec(BinaryCurve.curve257Private);
	}

	/**
	 * <p>
	 * Конструктор.
	 * </p>
	 *
	 * @param curve эллиптическая кривая BinaryCurve curve
	 */
	public Dstu4145ParamsSpec(BinaryCurve curve) {
		this.curve = curve;
	}

	public String getAlgorithmName() {
		return "DSTU 4145-2002";
	}

	/**
	 * <p>
	 * Геттер: возвращает эллиптическую кривую BinaryCurve curve.
	 * </p>
	 *
	 * @return эллиптическая кривая BinaryCurve curve
	 */
	public BinaryCurve getCurve() {
		return curve;
	}
}
