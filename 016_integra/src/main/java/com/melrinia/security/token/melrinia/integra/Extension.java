/*
 * Holds one certificate or CRL extension as its OID, critical flag and raw octet-string value, and
 * converts between that form and a SEQUENCE. The critical BOOLEAN is left out on encode when false
 * and set to false on decode when absent, so a non-critical extension round-trips as a two-element
 * SEQUENCE. getDecoded turns the raw form into a typed Asn1Extension chosen by OID. Certificate
 * relies on the UnsupportedExtension fallback when it checks for critical extensions it cannot
 * interpret.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.OctetStringValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Extension extends FormatCodec {
	private PolicyOid extnId;
	private boolean critical;
	/**
	 * Carries the extension's inner encoding as octets; the typed constructors in getDecoded are
	 * given this whole Extension.
	 */
	private OctetStringValue extnValue;
	
	public Extension(PolicyOid extnId, boolean critical, OctetStringValue extnValue) {
		super(Extension.class);
		debug("extnID = " + extnId + ", critical = " + critical + ", extnValue = " + extnValue);
		// critical is a primitive, so only the OID and the value can be null, and both are
		// required.
		Asn1Checks.requireNonNull(extnId, extnValue);
		this.extnId = extnId;
		this.critical = critical;
		this.extnValue = extnValue;
	}

	public final PolicyOid getExtnId() {
		return extnId;
	}

	public final boolean isCritical() {
		return critical;
	}

	public final OctetStringValue getExtnValue() {
		return extnValue;
	}

	public final byte[] getValueBytes() {
		return extnValue.getBytes();
	}


	/**
	 * Maps the OID to its typed extension class. Any exception from a typed constructor is wrapped
	 * in a com.melrinia.security.token.melrinia.integra.DecodingException.
	 */
	public final Asn1Extension getDecoded() throws com.melrinia.security.token.melrinia.integra.DecodingException {
		try {
			// OIDs are compared in a fixed order and the first equal one wins; each branch passes
			// this Extension to a typed constructor, and any exception it throws is caught below.
			if (extnId.equals(AuthorityInfoAccess.oid)) {
				return new AuthorityInfoAccess(this);
			} else if (extnId.equals(AuthorityKeyIdentifier.oid)) {
				return new AuthorityKeyIdentifier(this);
			} else if (extnId.equals(BasicConstraints.oid)) {
				return new BasicConstraints(this);
			} else if (extnId.equals(CertificatePolicies.oid)) {
				return new CertificatePolicies(this);
			} else if (extnId.equals(CrlDistributionPoints.oid)) {
				return new CrlDistributionPoints(this);
			} else if (extnId.equals(ExtKeyUsage.oid)) {
				return new ExtKeyUsage(this);
			} else if (extnId.equals(FreshestCrlExtension.oid)) {
				return new FreshestCrlExtension(this);
			} else if (extnId.equals(IssuerAlternativeNameExtension.oid)) {
				return new IssuerAlternativeNameExtension(this);
			} else if (extnId.equals(KeyUsageExtension.oid)) {
				return new KeyUsageExtension(this);
			} else if (extnId.equals(PrivateKeyUsagePeriodExtension.oid)) {
				return new PrivateKeyUsagePeriodExtension(this);
			} else if (extnId.equals(QcStatementsExtension.oid)) {
				return new QcStatementsExtension(this);
			} else if (extnId.equals(SubjectAlternativeNameExtension.oid)) {
				return new SubjectAlternativeNameExtension(this);
			} else if (extnId.equals(SubjectDirectoryAttributesExtension.oid)) {
				return new SubjectDirectoryAttributesExtension(this);
			} else if (extnId.equals(SubjectInfoAccessExtension.oid)) {
				return new SubjectInfoAccessExtension(this);
			} else if (extnId.equals(SubjectKeyIdentifierExtension.oid)) {
				return new SubjectKeyIdentifierExtension(this);
			} else if (extnId.equals(CertificateIssuer.oid)) {
				return new CertificateIssuer(this);
			} else if (extnId.equals(CrlNumber.oid)) {
				return new CrlNumber(this);
			} else if (extnId.equals(CrlReasonExtension.oid)) {
				return new CrlReasonExtension(this);
			} else if (extnId.equals(DeltaCrlIndicator.oid)) {
				return new DeltaCrlIndicator(this);
			} else if (extnId.equals(HoldInstructionCodeExtension.oid)) {
				return new HoldInstructionCodeExtension(this);
			} else if (extnId.equals(InvalidityDateExtension.oid)) {
				return new InvalidityDateExtension(this);
			} else if (extnId.equals(AcceptableResponses.policyOid)) {
				return new AcceptableResponses(this);
			} else if (extnId.equals(ArchiveCutoff.oid)) {
				return new ArchiveCutoff(this);
			} else if (extnId.equals(CrlId.oid)) {
				return new CrlId(this);
			} else if (extnId.equals(NonceExtension.oid)) {
				return new NonceExtension(this);
			} else if (extnId.equals(ServiceLocatorExtension.oid)) {
				return new ServiceLocatorExtension(this);
			}
			// An OID with no branch is not an error: it is logged and kept as
			// UnsupportedExtension, whose critical flag
			// Certificate.hasUnsupportedCriticalExtension checks.
			warn("NO_DECODER = " + extnId);
			return new UnsupportedExtension(this);
		} catch (Exception ex) {
			throw new com.melrinia.security.token.melrinia.integra.DecodingException(ex);
		}
	}
	
	@Override
	public final void encode(Asn1Tag tag, OutputStream stream) throws IOException {
		ASN1Sequence encoder = new ASN1Sequence();
		encoder.add(this.extnId);
		// DER forbids encoding a value equal to its DEFAULT, and critical defaults to FALSE, so
		// the BOOLEAN is written only when true.
		if (this.critical) 
			encoder.add(new Asn1Boolean(true));
		encoder.add(this.extnValue);
		encoder.encode(tag, stream);
	} 
		
	@Override
	public String toString() {
		return "Extension [extnId=" + extnId + ", critical=" + critical + ", extnValue=" + extnValue + "]";
	}
	public final static Decoder2 DECODER = new ExtensionDecoder();
	
	final static class ExtensionDecoder extends FormatStreamReader {

		public ExtensionDecoder() {
			template.add(PolicyOid.DECODER);
			// The second argument is the value used when the optional BOOLEAN is absent, which is
			// why decode calls getValue on element 1 without a null check; for example, SEQUENCE {
			// oid, OCTET STRING } decodes with critical false.
			template.add(Asn1Boolean.decoder, new Asn1Boolean(false));
			template.add(OctetStringValue.DECODER);
		}

		@Override
		public final TaggedEncodable decode(Asn1Tag tag, InputStream stream) throws DecodingException, IOException {
			ASN1Sequence seq = parseTyped(tag, stream);
			PolicyOid extnId = (PolicyOid) seq.get(0);
			Asn1Boolean critical = (Asn1Boolean) seq.get(1);
			OctetStringValue extnValue = (OctetStringValue) seq.get(2);
			return new Extension(extnId, critical.getValue(), extnValue);
		} 
	}
}
