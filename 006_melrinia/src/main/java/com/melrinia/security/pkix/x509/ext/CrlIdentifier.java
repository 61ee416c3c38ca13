package com.melrinia.security.pkix.x509.ext;

import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1Template;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.Asn1TaggedObject;
import com.melrinia.security.asn1.CrlUri;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.asn1.GeneralizedTime;
import com.melrinia.security.pkix.x509.Extension;

/**
 * Holds the three optional parts of a CRL identifier, each tagged [0], [1] or [2]; any of them may
 * be null.
 */
public class CrlIdentifier extends ExtensionBase {

    private CrlUri crlURL;
    private IntegerValue crlNum;
    private GeneralizedTime crlTime;

    public final static ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.48.1.3");
    private final static Asn1Template template;

    static {
        template = new Asn1Template();
        template.add(Asn1TaggedObject.typeOf(ASN1Tag.contextSpecific(0L), CrlUri.TYPE));
        template.add(Asn1TaggedObject.typeOf(ASN1Tag.contextSpecific(1L), IntegerValue.TYPE));
        template.add(Asn1TaggedObject.typeOf(ASN1Tag.contextSpecific(2L), GeneralizedTime.TYPE));
    }

    public CrlIdentifier(Extension extension) throws ASN1Exception {
        super(extension, CrlIdentifier.class, oid);
        // Decoding follows the template order, so element 0 is the URL, 1 the number and 2 the
        // time; an absent tagged part comes back as null.
        ASN1Encoder decoder = ASN1Encoder.decode(template, extension.getExtnValueBytes());
        Asn1TaggedObject obj = (Asn1TaggedObject) decoder.getElement(0);
        Asn1TaggedObject obj2 = (Asn1TaggedObject) decoder.getElement(1);
        Asn1TaggedObject obj3 = (Asn1TaggedObject) decoder.getElement(2);

        // Each part is optional, so a missing tag leaves its field null rather than failing.
        if (obj != null) {
            crlURL = (CrlUri) obj.getObject();
        }

        if (obj2 != null) {
            crlNum = (IntegerValue) obj2.getObject();
        }

        if (obj3 != null) {
            crlTime = (GeneralizedTime) obj3.getObject();
        }
    }

    /**
     * No argument is checked for null here, unlike the single-value extensions; any part may be
     * left absent.
     */
    public CrlIdentifier(CrlUri url, IntegerValue serialNumber, GeneralizedTime time) {
        super(CrlIdentifier.class);
        debug("crlURL = " + url + ", crlNum = " + serialNumber + ", crlTime = " + time);
        crlURL = url;
        crlNum = serialNumber;
        crlTime = time;
    }

    public CrlUri getCrlURL() {
        return crlURL;
    }

    public void setCrlURL(CrlUri crlURL) {
        this.crlURL = crlURL;
    }

    public IntegerValue getCrlNum() {
        return crlNum;
    }

    public void setCrlNum(IntegerValue crlNum) {
        this.crlNum = crlNum;
    }

    public GeneralizedTime getCrlTime() {
        return crlTime;
    }

    public void setCrlTime(GeneralizedTime crlTime) {
        this.crlTime = crlTime;
    }

    @Override
    public Extension getExtension(boolean critical) {
        // Each part is written with an explicit context tag matching the decode template, so an
        // extension built here decodes back into the same fields.
        ASN1Encoder encoder = new ASN1Encoder();
        encoder.addExplicit(ASN1Tag.contextSpecific(0L), crlURL);
        encoder.addExplicit(ASN1Tag.contextSpecific(1L), crlNum);
        encoder.addExplicit(ASN1Tag.contextSpecific(2L), crlTime);
        return buildExtension(oid, critical, encoder.encode());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same three fields as equals, so equal identifiers hash alike.
        result = prime * result + ((crlNum == null) ? 0 : crlNum.hashCode());
        result = prime * result + ((crlTime == null) ? 0 : crlTime.hashCode());
        result = prime * result + ((crlURL == null) ? 0 : crlURL.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        CrlIdentifier other = (CrlIdentifier) obj;
        if (crlNum == null) {
            if (other.crlNum != null) {
                return false;
            }
        } else if (!crlNum.equals(other.crlNum)) {
            return false;
        }
        if (crlTime == null) {
            if (other.crlTime != null) {
                return false;
            }
        } else if (!crlTime.equals(other.crlTime)) {
            return false;
        }
        if (crlURL == null) {
            if (other.crlURL != null) {
                return false;
            }
        } else if (!crlURL.equals(other.crlURL)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "CrlID [crlURL=" + crlURL + ", crlNum=" + crlNum + ", crlTime=" + crlTime + "]";
    }

}
