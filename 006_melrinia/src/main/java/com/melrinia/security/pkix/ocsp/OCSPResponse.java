/*
 * Models an OCSP response: a required ResponseStatus plus ResponseBytes, which are written only
 * when the status is SUCCESSFUL. The two setters guard that pairing. To build a successful
 * response, call setResponseBytes before setStatus(SUCCESSFUL); once the status is successful, the
 * bytes cannot be cleared. fromFile reads the file and passes it to fromBytes, which decodes
 * through TEMPLATE. Decoding failures surface as PKIXException, or as IOException when they come
 * through fromFile.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedObject2;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Представляет ASN.1 структуру для ответа OCSP сервера.
 */
public class OCSPResponse extends TaggedPrimitive {

	private ResponseStatus status;
	
	private ResponseBytes responseBytes;

	public OCSPResponse(final ResponseStatus status) {
		super(OCSPResponse.class);
		debug("status = " + status);
		PKIXUtils.verifyNotNull(status);
		this.status = status;
	}

	public ResponseStatus getStatus() {
		return status;
	}

	public void setStatus(final ResponseStatus status) {
		debug("status = " + status);
		PKIXUtils.verifyNotNull(status);
		if (status == ResponseStatus.SUCCESSFUL && responseBytes == null)
			throw new IllegalStateException("SUCCESSFUL must contain response info");
		this.status = status;
	}

	public ResponseBytes getResponseBytes() {
		return responseBytes;
	}

	public void setResponseBytes(final ResponseBytes responseBytes) {
		if (status == ResponseStatus.SUCCESSFUL && responseBytes == null)
			throw new IllegalStateException("SUCCESSFUL must contain response info");
		this.responseBytes = responseBytes;
	}

	@Override
	public void encode(final Asn1Tag tag, final OutputStream output) throws IOException {
		final ASN1Sequence encoder = new ASN1Sequence();
		encoder.add(status.toAsn1());
		// For any other status the bytes are left out even if they are set, so such a response
		// encodes as the status alone.
		if (status == ResponseStatus.SUCCESSFUL)
			encoder.add(new TaggedObject2(Asn1Tag.valueOf(0L), responseBytes));
		encoder.encode(tag, output);
	}
	
	public static final Decoder2 TEMPLATE = new OCSPResponseDecoder();

	/**
	 * Читает объект из байтового массива.
	 *
	 * @param data
	 *            байтовый массив
	 * @return объект, представление которого содержится в байтовом массиве
	 * @throws PKIXException
	 *             если байтовый массив не удается декодировать
	 */
	public static OCSPResponse fromBytes(final byte[] data) throws PKIXException {
		try {
			return (OCSPResponse) BerUtil.decode(TEMPLATE, data);
		} catch (DecodingException e) {
			// Decoding errors are rewrapped so that callers deal only with PKIXException.
			throw new PKIXException(2, e);
		}
	}

	public static OCSPResponse fromFile(final File file) throws IOException {
		try {
			return fromBytes(PKIXUtils.readFile(file));
		} catch (PKIXException e) {
			// Turns the decode failure into an IOException and keeps the cause, so callers of
			// fromFile handle one checked exception type.
			throw new IOException("Error reading OCSP response", e);
		}
	}
	
	@Override
	public String toString() {
		return new StringBuilder("OCSPResponse [status=").append(status).append(", bytes=").append(responseBytes)
				.append("]").toString();
	}

}
