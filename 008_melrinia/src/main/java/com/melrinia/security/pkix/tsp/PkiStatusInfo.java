/*
 * Carries a time-stamp status: the status itself is required, and free text and failure info are
 * optional. The constructor and setStatus both reject a null status, while the two other setters
 * accept null to mean absent. encode writes the status first, then each optional part that is set.
 */
package com.melrinia.security.pkix.tsp;

import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class PkiStatusInfo extends PrimitiveBase {

	private PKIStatus status;
	private PkiFreeText statusString;
	private PkiFailureInfo failInfo;
	public static final BerUtil PARSER = new PkiStatusInfoParser();

	public PkiStatusInfo(PKIStatus status) {
		super(PkiStatusInfo.class);
		log("status = " + status);
		PKIXUtils.verifyNotNull(status);
		this.status = status;
	}

	public PKIStatus getStatus() {
		return status;
	}

	public void setStatus(PKIStatus status) {
		log("status = " + status);
		PKIXUtils.verifyNotNull(status);
		this.status = status;
	}

	public PkiFreeText getStatusString() {
		return statusString;
	}

	public void setStatusString(PkiFreeText statusString) {
		log("statusString = " + statusString);
		this.statusString = statusString;
	}

	public PkiFailureInfo getFailInfo() {
		return failInfo;
	}

	public void setFailInfo(PkiFailureInfo failInfo) {
		log("failInfo = " + failInfo);
		this.failInfo = failInfo;
	}

	@Override
	public void encode(Asn1Tag outerTag, OutputStream oS) throws IOException {
		ASN1Sequence pkiStatusinfoAsn1 = new ASN1Sequence();
		// The status is converted through toAsn1 instead of being added directly.
		pkiStatusinfoAsn1.add(status.toAsn1());
		// failInfo is added only when it is set, so an unset failure info leaves no element in the
		// encoding.
		pkiStatusinfoAsn1.addOptional(statusString);
		if (failInfo != null) {
			pkiStatusinfoAsn1.add(failInfo);
		}
		pkiStatusinfoAsn1.encode(outerTag, oS);
	}
}
