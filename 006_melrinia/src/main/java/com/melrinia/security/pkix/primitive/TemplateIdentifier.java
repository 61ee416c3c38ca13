package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.TemplateName;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An attribute value made of a template name, a digest algorithm and the digest of the template
 * bytes.
 */
public class TemplateIdentifier extends TaggedPrimitive {

	/**
	 * Object identifier under which toAttribute() publishes this value.
	 */
	public static final ASN1ObjectIdentifier templateOid = new ASN1ObjectIdentifier(
			"1.3.6.1.4.1.41892.1.2.1.1");

	private TemplateName templateName;
	private AlgorithmIdentifier digestAlgorithm;
	private Asn1OctetString templateDigest;

	/**
	 * Shared decoder instance used to read this type back.
	 */
	public static final ASN1Decoder decoder = new TripleParamsDecoder();

	/**
	 * @param templateName
	 * @param digestAlgorithm
	 * @param templateDigest
	 */
	public TemplateIdentifier(TemplateName templateName,
							  AlgorithmIdentifier digestAlgorithm,
							  Asn1OctetString templateDigest) {
		super(TemplateIdentifier.class);
		debug("templateName = " + templateName + ", digestAlgorithm = "
				+ digestAlgorithm + ", templateDigest = " + templateDigest);
		// Only the name and the digest are checked here. digestAlgorithm is stored as given,
		// although its setter rejects null.
		PKIXUtils.verifyNotNull(templateName, templateDigest);
		this.templateName = templateName;
		this.digestAlgorithm = digestAlgorithm;
		this.templateDigest = templateDigest;
	}

	/**
	 * @param templateName
	 * @param template
	 * @param digester
	 */
	public TemplateIdentifier(TemplateName templateName, byte[] template,
							  DigestAdapter digester) {
		// Computes the digest of the template bytes with the given digester and records that
		// digester's algorithm. For example, a 32-byte digest output becomes a 32-byte octet
		// string.
		this(templateName, digester.getDigestAlgorithm(),
				new Asn1OctetString(digester.digest(template)));
	}

	/**
	 * @return the templateName
	 */
	public TemplateName getTemplateName() {
		return templateName;
	}

	/**
	 * @param templateName the templateName to set
	 */
	public void setTemplateName(TemplateName templateName) {
		debug("templateName = " + templateName);
		PKIXUtils.verifyNotNull(templateName);
		this.templateName = templateName;
	}

	/**
	 * @return the digestAlgorithm
	 */
	public AlgorithmIdentifier getDigestAlgorithm() {
		return digestAlgorithm;
	}

	/**
	 * @param digestAlgorithm the digestAlgorithm to set
	 */
	public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm) {
		debug("digestAlgorithm = " + digestAlgorithm);
		PKIXUtils.verifyNotNull(digestAlgorithm);
		this.digestAlgorithm = digestAlgorithm;
	}

	/**
	 * @return the templateDigest
	 */
	public Asn1OctetString getTemplateDigest() {
		return templateDigest;
	}

	public Attribute toAttribute() throws PKIXException {
		// Wraps this object as the value of an Attribute keyed by templateOid.
		return new Attribute(templateOid, this);
	}

	/**
	 * @param templateDigest the templateDigest to set
	 */
	public void setTemplateDigest(Asn1OctetString templateDigest) {
		debug("templateDigest = " + templateDigest);
		PKIXUtils.verifyNotNull(templateDigest);
		this.templateDigest = templateDigest;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.melrinia.security.asn1.ASN1Parameters#encode(com.melrinia.security.asn1
	 * .ASN1Tag, java.io.OutputStream)
	 */
	@Override
	public void encode(ASN1Tag tag, OutputStream output) throws IOException {
		// The element order here (name, algorithm, digest) is the wire order and must match the
		// decoder. If it changes, previously encoded data no longer round-trips.
		ASN1Encoder encoder = new ASN1Encoder();
		encoder.add(templateName);
		encoder.add(digestAlgorithm);
		encoder.add(templateDigest);
		// Unlike TaggedPrimitive2, the caller's tag is used for the outer sequence.
		encoder.encode(tag, output);
	}

	@Override
	public String toString() {
		return "TemplateIdentifier [templateName=" + templateName
				+ ", digestAlgorithm=" + digestAlgorithm + ", templateDigest="
				+ templateDigest + "]";
	}
}
