/*
 * Holds a required ESSCertIDv2s list plus an optional PolicyInformations value, and encodes them
 * as a sequence. The optional part is appended only when set. findSignerInfo searches the list for
 * the entry whose issuer serial matches a certificate's serial number.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.PolicyInformations;

import java.io.IOException;
import java.io.OutputStream;

public class SignerInfoSet extends PrimitiveBase {
	private ESSCertIDv2s signerInfos;
	private PolicyInformations certificate;

	/* Parser */
	public static final Decoder2 decoder = new EncapsulatedContentParser();

	public SignerInfoSet(ESSCertIDv2s signerInfos) {
		super(SignerInfoSet.class);
		PKIXUtils.verifyNotNull(signerInfos);
		this.signerInfos = signerInfos;
	}

	public ESSCertIDv2s getSignerInfos() {
		return signerInfos;
	}

	public void setSignerInfos(ESSCertIDv2s signerInfos) {
		PKIXUtils.verifyNotNull(signerInfos);
		this.signerInfos = signerInfos;
	}

	public PolicyInformations getCertificate() {
		return this.certificate;
	}

	public void setCertificate(PolicyInformations certificate) {
		this.certificate = certificate;
	}

	/**
	 * A linear search returns the first entry whose issuer-serial serial number equals the
	 * certificate's, or null if none matches. Each entry is cast to CertificateIdentifier, so the
	 * list must hold only that type.
	 */
	public CertificateIdentifier findSignerInfo(Certificate certificate) {
		CertificateIdentifier result = null;
		for (int i=0; i<signerInfos.size(); i++) {
			CertificateIdentifier signerInfo = (CertificateIdentifier) signerInfos.elementAt(i);
			if (signerInfo.getIssuerSerial().getSerial()
					.equals(certificate.getInfo().getSerialNumber())) {
				result = signerInfo;
				break;
			}
		}
		return result;
	}
	
	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
		ASN1Sequence encoder = new ASN1Sequence();
		encoder.add(signerInfos);
		// The optional value follows signerInfos only when set, so an unset value yields a
		// one-element sequence.
		if (certificate != null)
			encoder.add(certificate);
		encoder.encode(tag, out);
	}
}
