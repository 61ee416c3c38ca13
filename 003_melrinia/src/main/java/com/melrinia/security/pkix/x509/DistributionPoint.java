package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BinaryDocument;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.CmsException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Identifies where a CRL can be obtained: the distribution point name, the reason flags
 * and the names of the CRL issuer.
 */
public class DistributionPoint extends PrimitiveBase {

	private final DistributionPointName distributionPoint;
	private ReasonFlags reasons;
	private GeneralNames names;

	/**
	 * Builds a distribution point whose full name holds one URI general name. The reasons and CRL
	 * issuer names stay null.
	 */
	public DistributionPoint(String pointUri) throws CharConversionException {
		super(DistributionPoint.class);
		debug("pointUri = " + pointUri);
		BinaryDocument b = new BinaryDocument(pointUri); // WARNING: encoding should be IA5String (ASCII7)
		GeneralName g = new GeneralName(GeneralNameType.UNIFORM_RES_ID, b);
		GeneralNames names = new GeneralNames(g);
		this.distributionPoint = new DistributionPointName(names);
	}
	
	public DistributionPoint(DistributionPointName distrPoint, ReasonFlags reasons,
			GeneralNames names) throws CmsException {
		super(DistributionPoint.class);
		debug("distrPoint = " + distrPoint + ", reasons = " + reasons + ", names = " + names);
		// Only a reasons-only point is rejected. An instance with every field null is still
		// accepted.
		if (reasons != null && distrPoint == null && names == null) {

			throw new CmsException(
					"DistributionPoint MUST NOT consist of only the reasons field");
		}
		this.distributionPoint = distrPoint;
		this.reasons = reasons;
		this.names = names;
	}

	public DistributionPointName getDistributionPoint() {
		return distributionPoint;
	}

	public ReasonFlags getReasons() {
		return reasons;
	}

	public GeneralNames getNames() {
		return names;
	}

	/**
	 * Returns URI which may be used for obtaining this cRL (If it is stored under this name at the server)
	 * <br>Uses the first name of the full name in distributionPoint only.
	 * @return BinaryDocument representing a wrapper for URI, or null if there is none
	 */
	public BinaryDocument getUniformResourceIdentifier() {
		BinaryDocument result = null;
		if (distributionPoint != null && distributionPoint.isFullName()) {
			// Only the first general name is examined. If it is not a URI, the result is null even
			// when later names are URIs.
			GeneralName resource = (GeneralName) ((GeneralNames) distributionPoint.getValue().getValue())
					.get(0);
			if (resource.getType() == GeneralNameType.UNIFORM_RES_ID) {
				BinaryDocument o = (BinaryDocument) resource.getInner();
				result = o;
			}
		}
		return result;
	}

	@Override
	public void encode(Asn1Tag klass, OutputStream _out) throws IOException {
		ASN1Sequence seq = new ASN1Sequence();
		// The point name is explicitly tagged [0]. Reasons [1] and issuer names [2] are omitted
		// when null.
		seq.addExplicit(Asn1Tag.valueOf(0), distributionPoint);
		seq.addOptional(Asn1Tag.valueOf(1), reasons);
		seq.addOptional(Asn1Tag.valueOf(2), names);
		seq.encode(klass, _out);

	}
	

	@Override
	public String toString() {
		return "DistributionPoint [distrPoint=" + distributionPoint + ", reasons="
				+ reasons + ", names=" + names + "]";
	}

	public static final Decoder2 DECODER = new DistributionPointDecoder();
}
