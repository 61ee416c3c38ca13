/*
 * Identifies a template by its name, a digest algorithm and the digest of the template bytes, and
 * encodes those three as a sequence in that order. One constructor takes the parts directly. The
 * other hashes raw template bytes with a DigestAdapter and takes the algorithm from that same
 * adapter, so the algorithm and the digest match. Setters change the fields, each logging the
 * value and then passing it through PKIXUtils.verifyNotNull. toAttribute pairs the instance with
 * the class's fixed object identifier.
 */
package com.melrinia.security.pkix.primitive;
import com.melrinia.util.TaggedEncodable;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.asn1.TemplateName;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.OutputStream;

public class TemplateIdentifier extends TaggedPrimitive {

	/**
	 * The fixed identifier that toAttribute uses to label this value as an attribute.
	 */
	public static final PolicyOid templateOid = new PolicyOid(
			"1.3.6.1.4.1.41892.1.2.1.1");

	private TemplateName templateName;
	private AlgorithmIdentifier digestAlgorithm;
	private OctetStringValue templateDigest;

	public static final Decoder2 decoder = new TripleParamsDecoder();

	/**
	 * @param templateName
	 * @param digestAlgorithm
	 * @param templateDigest
	 */
	public TemplateIdentifier(TemplateName templateName,
							  AlgorithmIdentifier digestAlgorithm,
							  OctetStringValue templateDigest) {
		super(TemplateIdentifier.class);
		debug("templateName = " + templateName + ", digestAlgorithm = "
				+ digestAlgorithm + ", templateDigest = " + templateDigest);
		// Only templateName and templateDigest are checked here; setDigestAlgorithm checks its own
		// value separately.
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
		// The digest is computed once, from the whole template array, before delegating, so later
		// changes to that array do not change the stored digest.
		this(templateName, digester.getDigestAlgorithm(),
				new OctetStringValue(digester.digest(template)));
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
	public OctetStringValue getTemplateDigest() {
		return templateDigest;
	}

	public Attribute toAttribute() throws PKIXException {
		// Each call builds a new Attribute keyed by templateOid, with this instance as its value.
		return new Attribute(templateOid, this);
	}

	/**
	 * @param templateDigest the templateDigest to set
	 */
	public void setTemplateDigest(OctetStringValue templateDigest) {
		debug("templateDigest = " + templateDigest);
		PKIXUtils.verifyNotNull(templateDigest);
		this.templateDigest = templateDigest;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see TaggedEncodable#encode(com.melrinia.security.asn1
	 * .Asn1Tag, java.io.OutputStream)
	 */
	@Override
	public void encode(Asn1Tag tag, OutputStream output) throws IOException {
		// The field order here is the wire order, so any decoder for this type must read name,
		// algorithm and digest in this sequence.
		ASN1Sequence encoder = new ASN1Sequence();
		encoder.add(templateName);
		encoder.add(digestAlgorithm);
		encoder.add(templateDigest);
		encoder.encode(tag, output);
	}

	@Override
	public String toString() {
		return "TemplateIdentifier [templateName=" + templateName
				+ ", digestAlgorithm=" + digestAlgorithm + ", templateDigest="
				+ templateDigest + "]";
	}
}
