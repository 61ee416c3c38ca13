package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extensions;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Класс, описывающий запрос к серверу OCSP об одном из сертификатов.
 */
public class Request extends TaggedPrimitive {
	
	/**
	 * Идентификатор сертификата, статус которого запрашивается.
	 */
	private CertId certId;
	
	/**
	 * Дополнительные расширения запроса. Поле является дополнительным.
	 */
	private Extensions exts;
	
	/**
	 * Декодер ASN для тела запроса об одном сертификате.
	 */
	public static final Decoder2 DECODER = new BasicResponseDecoder();
	
	/**
	 * The certificate identifier is mandatory; null is rejected here and in setCertId.
	 */
	public Request(CertId certId) {
		super(Request.class);
		debug("certId = " + certId);
		PKIXUtils.verifyNotNull(certId);
		this.certId = certId;
	}
	
	/**
	 * Метод, возвращающий идентификатор сертификата, статус которого запрашивается.
	 * @return идентификатор запрашиваемого сертификата.
	 */
	public CertId getCertId() {
		return certId;
	}
	
	public void setCertId(CertId certId)
	{
		debug("certId = " + certId);
		PKIXUtils.verifyNotNull(certId);
		
		this.certId = certId;
	}
	
	public Extensions getExtensions()
	{	
		return exts;
	}
	
	/**
	 * Null is accepted and means no extensions; hasExtensions then returns false.
	 */
	public void setExtensions(Extensions exts) {
		debug("exts = " + exts);
		this.exts = exts;
	}
	
	public boolean hasExtensions() {
		return this.exts != null;
	}
	
	@Override
	public void encode(Asn1Tag asn1Tag, OutputStream out) throws IOException {
		final ASN1Sequence encoder = new ASN1Sequence();
		encoder.add(certId);
		// Extensions are optional; null leaves field [0] out of the sequence.
		encoder.addTagged(Asn1Tag.valueOf(0L), exts); // расширения с тэгом [0]
		encoder.encode(asn1Tag, out);
	}
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Request [");
		builder.append("certId=").append(this.certId);
		builder.append(", exts=").append(this.exts);
		builder.append("]");
		return builder.toString();
	}
}
