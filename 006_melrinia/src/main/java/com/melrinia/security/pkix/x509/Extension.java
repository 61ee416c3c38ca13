/*
 * Models one certificate extension as an OID, a critical flag and an OCTET STRING value, with DER
 * encoding and decoding. decodeValue compares the OID against each supported extension class's OID
 * in turn and returns a typed ExtensionValue built from this extension. It falls back to
 * UnsupportedExtension when nothing matches. encode writes a SEQUENCE that leaves out the critical
 * flag unless it is true, and the static decode reads bytes through ExtensionDecoder.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Boolean;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.asn1.ASN1OctetString;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.asn1.ASN1Utils;
import com.melrinia.security.pkix.exception.DecodeException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.ext.AcceptableResponses;
import com.melrinia.security.pkix.x509.ext.AuthorityInfoAccess;
import com.melrinia.security.pkix.x509.ext.AuthorityKeyIdentifier;
import com.melrinia.security.pkix.x509.ext.BasicConstraints;
import com.melrinia.security.pkix.x509.ext.CRLDistributionPoints;
import com.melrinia.security.pkix.x509.ext.CRLReason;
import com.melrinia.security.pkix.x509.ext.CertificateIssuer;
import com.melrinia.security.pkix.x509.ext.CertificatePolicies;
import com.melrinia.security.pkix.x509.ext.CrlIdentifier;
import com.melrinia.security.pkix.x509.ext.CrlNumber;
import com.melrinia.security.pkix.x509.ext.ExtendedKeyUsage;
import com.melrinia.security.pkix.x509.ext.ExtensionValue;
import com.melrinia.security.pkix.x509.ext.FreshestCRL;
import com.melrinia.security.pkix.x509.ext.HoldInstructionCode;
import com.melrinia.security.pkix.x509.ext.InvalidityDate;
import com.melrinia.security.pkix.x509.ext.IssuerAlternativeName;
import com.melrinia.security.pkix.x509.ext.KeyUsage;
import com.melrinia.security.pkix.x509.ext.NameConstraints;
import com.melrinia.security.pkix.x509.ext.ObjectDigestInfo;
import com.melrinia.security.pkix.x509.ext.PolicyConstraints;
import com.melrinia.security.pkix.x509.ext.PolicyMappings;
import com.melrinia.security.pkix.x509.ext.PrivateKeyUsagePeriod;
import com.melrinia.security.pkix.x509.ext.QCStatements;
import com.melrinia.security.pkix.x509.ext.ServiceLocator;
import com.melrinia.security.pkix.x509.ext.SubjectAltName;
import com.melrinia.security.pkix.x509.ext.SubjectDirectoryAttributes;
import com.melrinia.security.pkix.x509.ext.SubjectKeyIdentifier;
import com.melrinia.security.pkix.x509.ext.UnsupportedExtension;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Certificate extension: extnId, critical flag and extnValue (OCTET STRING).
 */
public class Extension extends TaggedPrimitive
{
    /**
     * Selects the parser in decodeValue; the setters can replace it later without the
     * constructor's null check.
     */
    private PolicyOid extnId;
    private boolean critical;
    private ASN1OctetString extnValue;

    /**
     * Shared, stateless entry point used by the static decode(byte[]).
     */
    public static final Decoder2 DECODER = new ExtensionDecoder();

    public Extension(final PolicyOid extnId,
                     final boolean critical,
                     final ASN1OctetString extnValue)
    {
        super(Extension.class);
        // verifyNotNull is applied to the OID and the value; critical is a primitive and needs no
        // check.
        PKIXUtils.verifyNotNull(extnId, extnValue);
        this.extnId = extnId;
        this.critical = critical;
        this.extnValue = extnValue;
    }

    public void setExtnId(final PolicyOid extnId)
    {
        this.extnId = extnId;
    }

    public void setCritical(boolean critical)
    {
        this.critical = critical;
    }

    public void setExtnValue(final ASN1OctetString extnValue)
    {
        this.extnValue = extnValue;
    }

    public PolicyOid getExtnId()
    {
        return this.extnId;
    }

    public boolean isCritical()
    {
        return critical;
    }

    public ASN1OctetString getExtnValue()
    {
        return this.extnValue;
    }

    /**
     * Returns the raw content octets of the value; throws NullPointerException if extnValue was
     * set to null.
     */
    public byte[] getExtnValueBytes()
    {
        return extnValue.getOctets();
    }

    /**
     * Returns the first class whose OID equals extnId, constructed from this whole extension; for
     * example, an extnId equal to KeyUsage.OID yields a KeyUsage. Any exception from the
     * comparisons or a constructor, including a null extnId, is rethrown as DecodeException.
     */
    public ExtensionValue decodeValue() throws DecodeException
    {
        try
        {
            // Checks run in this fixed order, so if two classes shared an OID the earlier one
            // would win.
            if (extnId.equals(AuthorityInfoAccess.OID))
            {
                return new AuthorityInfoAccess(this);
            }
            if (extnId.equals(AuthorityKeyIdentifier.OID))
            {
                return new AuthorityKeyIdentifier(this);
            }
            if (extnId.equals(BasicConstraints.OID))
            {
                return new BasicConstraints(this);
            }
            if (extnId.equals(CertificatePolicies.OID))
            {
                return new CertificatePolicies(this);
            }
            if (extnId.equals(CRLDistributionPoints.OID))
            {
                return new CRLDistributionPoints(this);
            }
            if (extnId.equals(ExtendedKeyUsage.OID))
            {
                return new ExtendedKeyUsage(this);
            }
            if (extnId.equals(FreshestCRL.OID))
            {
                return new FreshestCRL(this);
            }
            if (extnId.equals(IssuerAlternativeName.OID))
            {
                return new IssuerAlternativeName(this);
            }
            if (extnId.equals(KeyUsage.OID))
            {
                return new KeyUsage(this);
            }
            if (extnId.equals(PolicyMappings.OID))
            {
                return new PolicyMappings(this);
            }
            if (extnId.equals(QCStatements.OID))
            {
                return new QCStatements(this);
            }
            if (extnId.equals(PolicyConstraints.OID))
            {
                return new PolicyConstraints(this);
            }
            if (extnId.equals(SubjectDirectoryAttributes.OID))
            {
                return new SubjectDirectoryAttributes(this);
            }
            if (extnId.equals(NameConstraints.OID))
            {
                return new NameConstraints(this);
            }
            if (extnId.equals(SubjectKeyIdentifier.OID))
            {
                return new SubjectKeyIdentifier(this);
            }
            if (extnId.equals(ObjectDigestInfo.OID))
            {
                return new ObjectDigestInfo(this);
            }
            if (extnId.equals(CrlNumber.OID))
            {
                return new CrlNumber(this);
            }
            if (extnId.equals(CRLReason.OID))
            {
                return new CRLReason(this);
            }
            if (extnId.equals(CertificateIssuer.OID))
            {
                return new CertificateIssuer(this);
            }
            if (extnId.equals(HoldInstructionCode.OID))
            {
                return new HoldInstructionCode(this);
            }
            if (extnId.equals(InvalidityDate.OID))
            {
                return new InvalidityDate(this);
            }
            if (extnId.equals(AcceptableResponses.OID))
            {
                return new AcceptableResponses(this);
            }
            if (extnId.equals(SubjectAltName.OID))
            {
                return new SubjectAltName(this);
            }
            if (extnId.equals(CrlIdentifier.OID))
            {
                return new CrlIdentifier(this);
            }
            if (extnId.equals(PrivateKeyUsagePeriod.OID))
            {
                return new PrivateKeyUsagePeriod(this);
            }
            if (extnId.equals(ServiceLocator.OID))
            {
                return new ServiceLocator(this);
            }

            // An unknown OID is not an error here: the caller gets an UnsupportedExtension, and
            // the critical flag is not consulted.
            warn("NO_DECODER = " + extnId);
            return new UnsupportedExtension(this);
        }
        catch (Exception e)
        {
            // Checked and runtime failures from the parsers both surface as DecodeException, which
            // wraps the original exception.
            throw new DecodeException(e);
        }
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException
    {
        // Fields are added in ASN.1 order (extnId, optional critical, extnValue), and the sequence
        // is then written under the caller's tag.
        ASN1Sequence template = new ASN1Sequence();
        template.add(extnId);
        // critical defaults to FALSE and is only written when set
        if (critical)
        {
            template.add(new ASN1Boolean(true));
        }
        template.add(extnValue);
        template.encode(tag, out);
    }

    /**
     * Parses a DER-encoded Extension with DECODER; decoding failures become PKIXException with
     * code 2.
     */
    public static Extension decode(byte[] der) throws PKIXException
    {
        try
        {
            return (Extension)ASN1Utils.decode(DECODER, der);
        }
        catch (DecodingException e)
        {
            throw new PKIXException(2, e);
        }
    }

    @Override
    public String toString()
    {
        return "Extension [extnId=" + extnId + ", critical=" + critical
                + ", extnValue=" + extnValue + "]";
    }

}
