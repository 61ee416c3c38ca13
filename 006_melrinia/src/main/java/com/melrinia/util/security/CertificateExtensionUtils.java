/*
 * Reads specific values out of parsed certificates: a structural check for a version 3 certificate
 * signed under the OidUA.PKI_DSTU4145_WITH_GOST3411 OID branch, the subject key identifier as hex,
 * two subject-directory attributes chosen by fixed OIDs, and street or other-name text. Absence or
 * a decoding failure is reported as null, false or an empty string rather than thrown. The
 * exception is the two directory-attribute getters, which need a non-null Extensions. Both of
 * those getters share one private loop that returns the first directory attribute whose type
 * equals the requested OID.
 */
package com.melrinia.util.security;

import com.melrinia.util.BerCharString;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.GeneralName;
import com.melrinia.security.pkix.x509.GeneralNameType;
import com.melrinia.security.pkix.x509.GeneralNames;
import com.melrinia.security.pkix.x509.NameAttribute;
import com.melrinia.security.pkix.x509.OtherName;
import com.melrinia.security.pkix.x509.TBSCertificate;
import com.melrinia.security.pkix.x509.Version;
import com.melrinia.security.pkix.x509.Name;
import com.melrinia.security.pkix.x509.ext.SubjectAltName;
import com.melrinia.security.pkix.x509.ext.SubjectDirectoryAttributes;
import com.melrinia.security.pkix.x509.ext.SubjectKeyIdentifier;

import java.io.File;

import javax.xml.bind.DatatypeConverter;

public class CertificateExtensionUtils {

    private static final PolicyOid DRFO_OID = new PolicyOid("1.2.804.2.1.1.1.11.1.4.1.1");
    private static final PolicyOid EDRPOU_OID = new PolicyOid("1.2.804.2.1.1.1.11.1.4.2.1");
    private static final String OTHER_NAME_OID = "1.3.6.1.4.1.19398.1.1.4.2";

    /**
     * Any failure while loading the file yields false, including an unreadable or non-certificate
     * file; after that, all three checks must pass for true: version 3, the signature algorithm,
     * and a subject key identifier extension.
     */
    public static boolean isDstuV3Certificate(File certificateFile) {
        Certificate certificate;
        try {
            certificate = Certificate.getInstance(certificateFile);
        } catch (Exception e) {
            return false;
        }

        if (!certificate.getInfo().getVersion().equals(Version.v3))
            return false;

        // startsWith accepts the signature OID and any OID beneath that branch.
        if (!certificate.getAlgorithmIdentifier().getAlgorithm().startsWith(OidUA.PKI_DSTU4145_WITH_GOST3411))
            return false;

        Extensions ext = certificate.getInfo().getExtensions();
        if (ext == null)
            return false;

        return ext.findExtension(SubjectKeyIdentifier.OID) != null;
    }

    /**
     * Returns uppercase hex of the key identifier bytes, so the bytes 0x0A 0xFF give "0AFF". An
     * empty string, not null, means there are no extensions or no subject key identifier.
     */
    public static String getSubjectKeyIdHex(Certificate certificate) {
        Extensions exts = certificate.getInfo().getExtensions();
        if (exts != null) {
            SubjectKeyIdentifier ext =
                    (SubjectKeyIdentifier) exts.decodeExtension(SubjectKeyIdentifier.OID);
            if (ext != null)
                return DatatypeConverter.printHexBinary(ext.getKeyIdentifierBytes());
        }

        return "";
    }

    /**
     * exts must not be null, because the shared lookup calls decodeExtension on it directly; the
     * result is null when the attribute is missing or cannot be decoded.
     */
    public static String getTaxNumber(Extensions exts) {
        return getDirectoryAttribute(exts, DRFO_OID);
    }

    public static String getEdrpouCode(Extensions exts) {
        return getDirectoryAttribute(exts, EDRPOU_OID);
    }

    /**
     * The subject's street attribute wins whenever it is present. Only otherwise are the subject
     * alternative names scanned in order, and the first other-name entry with the expected type id
     * is decoded as a character string. Null covers missing extensions, no matching name and any
     * DecodingException on the way.
     */
    public static String getStreetOrOtherNameValue(TBSCertificate cert) {
        Name subject = cert.getSubject();

        try {
            String street = subject.getAttributeValue(NameAttribute.STR);
            if (street != null) {
                return street;
            }

            Extensions exts = cert.getExtensions();
            if (exts == null)
                return null;

            SubjectAltName subjectAltName = (SubjectAltName) exts.decodeExtension(SubjectAltName.OID);
            if (subjectAltName == null)
                return null;

            GeneralNames names = subjectAltName.getNames();
            for (int i = 0; i < names.size(); ++i) {
                GeneralName generalName = (GeneralName) names.get(i);
                if (generalName.getType() == GeneralNameType.OTHER_NAME) {
                    OtherName otherName = (OtherName) generalName.getInner();
                    // Compared as dotted text because OTHER_NAME_OID is held as a String, not an
                    // PolicyOid.
                    if (OTHER_NAME_OID.equals(otherName.getTypeId().toString())) {
                        return otherName.getValue().decodeWith(BerCharString.DECODER).toString();
                    }
                }
            }
        } catch (DecodingException e) {
            return null;
        }

        return null;
    }


    public static String getPostalCode(TBSCertificate cert) {
        Name subject = cert.getSubject();
        try {
            return subject.getAttributeValue(NameAttribute.PC);
        } catch (DecodingException e) {
            return null;
        }
    }

    /**
     * Stops at the first attribute whose type matches, so a later attribute of the same type is
     * never read; a match that fails to decode returns null instead of continuing the search.
     */
    private static String getDirectoryAttribute(Extensions exts, PolicyOid oid) {
        SubjectDirectoryAttributes attrs =
                (SubjectDirectoryAttributes) exts.decodeExtension(SubjectDirectoryAttributes.OID);
        if (attrs != null) {
            for (int i = 0; i < attrs.size(); ++i) {
                Attribute attr = attrs.getAttribute(i);
                if (attr != null && attr.getType().equals(oid)) {
                    try {
                        return attr.getValue(BerCharString.DECODER).toString();
                    } catch (PKIXException e) {
                        return null;
                    }
                }
            }
        }

        return null;
    }
}
