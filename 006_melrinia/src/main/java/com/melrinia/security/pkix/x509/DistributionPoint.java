/*
 * Models one entry of a CRL distribution points list: an optional point name, optional reason
 * flags and optional CRL issuer names, encoded as a SEQUENCE with context tags 0, 1 and 2.
 * Instances come from one of two constructors. The three-part constructor rejects an entry that
 * has only reasons. The URI string constructor wraps the URI as a one-element full name. getUri
 * reads that URI back, and TEMPLATE supplies the decoder for the reverse direction.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.asn1.CrlUri;
import com.melrinia.security.pkix.exception.DistributionPointException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * The CRL distribution point extension identifies CRL distribution points for
 * CRLs on which the certificate might appear.
 * </p>
 * 
 * <pre>
 * cRLDistributionPoints EXTENSION ::= { SYNTAX CRLDistPointsSyntax
 *       IDENTIFIED BY id-ce-cRLDistributionPoints }
 *
 * CRLDistPointsSyntax ::= SEQUENCE SIZE (1..MAX) OF 
 *       DistributionPoint
 *
 * DistributionPoint ::= SEQUENCE {
 *       distributionPoint       [0]     DistributionPointName OPTIONAL,
 *       reasons                 [1]     ReasonFlags OPTIONAL,
 *       cRLIssuer               [2]     GeneralNames OPTIONAL }
 *
 * DistributionPointName ::= CHOICE {
 *       fullName                [0]     GeneralNames,
 *       nameRelativeToCRLIssuer [1]     RelativeDistinguishedName }
 * </pre>
 */
public class DistributionPoint extends TaggedPrimitive {

    private final DistributionPointName distributionPoint;
    /**
     * Not final because the URI constructor never assigns reasons or names, so both stay null on
     * that path.
     */
    private ReasonFlags reasons;
    private GeneralNames names;

    public static final Decoder2 TEMPLATE = new DistributionPointDecoder();

    public DistributionPoint(DistributionPointName distributionPoint, ReasonFlags reasons, GeneralNames names)
            throws DistributionPointException {

        super(DistributionPoint.class);

        debug("distrPoint = " + distributionPoint + ", reasons = " + reasons + ", names = " + names);

        // Only the reasons-only combination is refused: (null, flags, null) throws, while (null,
        // null, null) and any case with a point name or issuer names passes.
        if (reasons != null && distributionPoint == null && names == null) {
            throw new DistributionPointException("DistributionPoint MUST NOT consist of " +
                    "only the reasons field");
        }
        this.distributionPoint = distributionPoint;
        this.reasons = reasons;
        this.names = names;
    }

    public DistributionPoint(String pointUri) throws CharConversionException {
        super(DistributionPoint.class);

        debug("pointUri = " + pointUri);
        // The string goes through CrlUri, then a GeneralName of type UNIFORM_RES_ID, then a
        // one-element GeneralNames, so getUri can later find it at index 0.
        final CrlUri uri = new CrlUri(pointUri);
        final GeneralName name = new GeneralName(GeneralNameType.UNIFORM_RES_ID, uri);
        final GeneralNames names_ = new GeneralNames(name);
        this.distributionPoint = new DistributionPointName(names_);
    }

    /**
     * @return the distribution point
     */
    public DistributionPointName getDistributionPoint() {
        return distributionPoint;
    }

    /**
     * @return the reasons
     */
    public ReasonFlags getReasons() {
        return reasons;
    }

    /**
     * @return the names
     */
    public GeneralNames getNames() {
        return names;
    }

    public CrlUri getUri() {
        if (distributionPoint != null && distributionPoint.isFullName()) {
            final GeneralNames gnames = distributionPoint.getValue().getValue();
            // Only the first name of a full name is examined, so a URI that is not at index 0
            // yields null, as does a relative name.
            final GeneralName name = gnames.get(0);
            if (name.getNameType() == GeneralNameType.UNIFORM_RES_ID) {
                return (CrlUri) name.getValue();
            }
        }
        return null;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {

        final ASN1Sequence encoder = new ASN1Sequence();
        // Fields are added in tag order 0, 1, 2, matching the SEQUENCE definition, and the point
        // name is added only when present.
        if (distributionPoint != null) {
            encoder.addTagged(Asn1Tag.valueOf(0), distributionPoint);
        }
        encoder.addOptional(Asn1Tag.valueOf(1), reasons);
        encoder.addOptional(Asn1Tag.valueOf(2), names);
        encoder.encode(tag, out);
    }

    @Override
    public String toString() {
        return "DistributionPoint [distrPoint=" + distributionPoint + ", reasons=" + reasons + ", names=" + names + "]";
    }

}
