/*
 * Holds the CRL identifier extension (OID 1.3.6.1.5.5.7.48.1.3), whose three optional parts are a
 * CRL URL as a BinaryDocument, a CRL number and a CRL time. Decoding reads the value bytes against
 * a static template in which each part is an optional element under context tag [0], [1] or [2],
 * and unwraps each TaggedObject2 that is present. getExtension writes the three fields back under
 * the same tags. Neither the value constructor nor the setters check their arguments, so any of
 * the three parts may be null.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedObject2;
import com.melrinia.util.BinaryDocument;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.DateValue;
import com.melrinia.security.pkix.x509.Extension;

public class CrlIdentifier extends ExtensionBase {

    private BinaryDocument crlURL;
    private AsnInteger crlNum;
    private DateValue crlTime;

    public final static PolicyOid oid = new PolicyOid("1.3.6.1.5.5.7.48.1.3");
    /**
     * Each template entry is an optional TaggedObject2 template, so decoded elements arrive still
     * wrapped and need getValue before use.
     */
    private final static TagTypeMap template;

    static {
        template = new TagTypeMap();
        template.addOptional(TaggedObject2.createTemplate(Asn1Tag.valueOf(0L), BinaryDocument.DECODER));
        template.addOptional(TaggedObject2.createTemplate(Asn1Tag.valueOf(1L), AsnInteger.DECODER));
        template.addOptional(TaggedObject2.createTemplate(Asn1Tag.valueOf(2L), DateValue.DECODER));
    }

    public CrlIdentifier(Extension extension) throws DecodingException {
        super(extension, CrlIdentifier.class, oid);
        ASN1Sequence sequence = ASN1Sequence.decode(template, extension.getExtnValueBytes());
        // Elements are read by position in template order: 0 is the URL, 1 the number and 2 the
        // time. An element that is absent comes back null, and the checks below rely on that.
        TaggedObject2 taggedUrl = (TaggedObject2) sequence.get(0);
        TaggedObject2 taggedNumber = (TaggedObject2) sequence.get(1);
        TaggedObject2 taggedTime = (TaggedObject2) sequence.get(2);

        // Each field keeps its default null when its tagged element was absent.
        if (taggedUrl != null) {
            crlURL = (BinaryDocument) taggedUrl.getValue();
        }

        if (taggedNumber != null) {
            crlNum = (AsnInteger) taggedNumber.getValue();
        }

        if (taggedTime != null) {
            crlTime = (DateValue) taggedTime.getValue();
        }
    }

    /**
     * Stores the parts as given with no null check; no Extension is involved, so no OID is
     * compared.
     */
    public CrlIdentifier(BinaryDocument url, AsnInteger number, DateValue time) {
        super(CrlIdentifier.class);
        debug("crlURL = " + url + ", crlNum = " + number + ", crlTime = " + time);
        crlURL = url;
        crlNum = number;
        crlTime = time;
    }

    public BinaryDocument getCrlURL() {
        return crlURL;
    }

    public void setCrlURL(BinaryDocument crlURL) {
        this.crlURL = crlURL;
    }

    public AsnInteger getCrlNum() {
        return crlNum;
    }

    public void setCrlNum(AsnInteger crlNum) {
        this.crlNum = crlNum;
    }

    public DateValue getCrlTime() {
        return crlTime;
    }

    public void setCrlTime(DateValue crlTime) {
        this.crlTime = crlTime;
    }

    @Override
    public Extension getExtension(boolean critical) {
        ASN1Sequence encoder = new ASN1Sequence();
        // Each field is written under the same tag the template decodes it from: [0] URL, [1]
        // number, [2] time.
        encoder.addWrappedTagged(Asn1Tag.valueOf(0L), crlURL);
        encoder.addWrappedTagged(Asn1Tag.valueOf(1L), crlNum);
        encoder.addWrappedTagged(Asn1Tag.valueOf(2L), crlTime);
        return buildExtension(oid, critical, encoder.encode());
    }

    /**
     * Uses the same three fields as equals, with null counting as 0, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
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
