package com.melrinia.security.pkix.primitive;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.asn1.Asn1Choice;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Кодирует параметры эллиптической кривой так, как требует спецификация
 * <code>ДСТУ 4145</code>.
 */
public class DSTU4145Params extends TaggedPrimitive {

	private final Asn1Choice ecparams;
	private final OctetStringValue dke;

	/**
	 * Создает новый объект.
	 *
	 * @param ecparams
	 *            параметры кривой
	 * @param dke
	 *            необязательный параметр dke
	 */
	public DSTU4145Params(final Asn1Choice ecparams, final OctetStringValue dke) {
		super(DSTU4145Params.class);
		debug("ecparams = " + ecparams + ", dke = " + dke);
		// ecparams is required; dke may be null.
		PKIXUtils.verifyNotNull(ecparams);
		this.ecparams = ecparams;
		this.dke = dke;
	}

	/**
	 * Создает новый объект без параметра dke.
	 */
	public DSTU4145Params(final Asn1Choice ecparams) {
		this(ecparams, null);
	}

	public Asn1Choice getEcparams() {
		return ecparams;
	}

	public OctetStringValue getDke() {
		return dke;
	}

	@Override
	public void encode(final Asn1Tag tag, final OutputStream output) throws IOException {
		final ASN1Sequence encoder = new ASN1Sequence();
		encoder.add(ecparams);
		// A null dke is left out of the encoding entirely, so decoding yields an object without
		// it.
		encoder.addOptional(dke);
		encoder.encode(tag, output);
	}

	public static final Decoder2 TEMPLATE = new DSTU4145ParamsDecoder();

	/**
	 * Читает объект из байтового массива.
	 *
	 * @param data
	 *            байтовый массив
	 * @return объект, представление которого содержится в байтовом массиве
	 * @throws PKIXException
	 *             если байтовый массив не удается декодировать
	 */
	public static DSTU4145Params getInstance(final byte[] data) throws PKIXException {
		try {
			return (DSTU4145Params) BerUtil.decode(TEMPLATE, data);
		} catch (DecodingException e) {
			// Decoding failures become PKIXException with code 2.
			throw new PKIXException(2, e);
		}
	}

	@Override
	public String toString() {
		return new StringBuilder("DSTU4145Params [ecparams=").append(ecparams).append(", dke=").append(dke)
				.append("]").toString();
	}

}
