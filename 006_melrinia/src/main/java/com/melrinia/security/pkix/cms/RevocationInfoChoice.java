/*
 * Holds revocation information as either a CertificateList or an OidAndValue, with a Type marker
 * naming which. Factories and fromBytes create instances, and getCrl and getOther return the
 * wrapped value only for their own marker, null otherwise. getTag and typeForTag convert between
 * the marker and the tag number, so a decoded value gets back the marker it was encoded with.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive2;
import com.melrinia.security.pkix.x509.CertificateList;
import com.melrinia.util.Asn1Assert;

public class RevocationInfoChoice extends TaggedPrimitive2 {
    /**
     * fromBytes casts the decoder's result to RevocationInfoChoice and, like the other choice
     * classes, rethrows any DecodingException as PKIXException with code 2.
     */
    public static final Decoder2 DECODER = new RevocationInfoChoiceParser();

    public static RevocationInfoChoice ofCrl(CertificateList crl) {
        return new RevocationInfoChoice(RevocationInfoChoice.Type.CRL, crl);
    }

    public static RevocationInfoChoice ofOther(OidAndValue other) {
        return new RevocationInfoChoice(RevocationInfoChoice.Type.OTHER, other);
    }

    public static RevocationInfoChoice fromBytes(byte[] revocationInfoChoiceInBytes) throws PKIXException {
        try {
            return (RevocationInfoChoice) BerUtil.decode(DECODER, revocationInfoChoiceInBytes);
        } catch(DecodingException e) {
            throw new PKIXException(2, e);
        }
    }

    private final RevocationInfoChoice.Type type;

    /**
     * Accepts any TaggedEncodable; getCrl and getOther cast wrapped according to type, so the pair
     * must match as the factories arrange it.
     */
    RevocationInfoChoice(RevocationInfoChoice.Type type, TaggedEncodable parameters) {
        super(RevocationInfoChoice.class, parameters);
        this.type = type;
    }

    public RevocationInfoChoice.Type getType() {
        return type;
    }

    @Override
    public Asn1Tag getTag() {
        Asn1Tag tag;

        // A CRL keeps CertificateList.TAG while OTHER gets tag number 1, the single number
        // typeForTag maps back to OTHER; a CRL round-trips as CRL only when the number of
        // CertificateList.TAG is not 1.
        if (type == RevocationInfoChoice.Type.CRL) {
            tag = CertificateList.TAG;
        } else {
            Asn1Assert.assertTrue(type == RevocationInfoChoice.Type.OTHER);
            tag = Asn1Tag.valueOf(1L);
        }
        return tag;
    }

    public CertificateList getCrl() {
        if (type == RevocationInfoChoice.Type.CRL)
            return (CertificateList) wrapped;
        else
            return null;
    }

    public OidAndValue getOther() {
        if (type == RevocationInfoChoice.Type.OTHER)
            return (OidAndValue) wrapped;
        else
            return null;
    }

    public boolean isCrl() {
        return type == RevocationInfoChoice.Type.CRL;
    }

    public boolean isOther() {
        return type == RevocationInfoChoice.Type.OTHER;
    }

    // Maps a decoded tag to the choice alternative; any tag number other than 1 means a CRL
    static RevocationInfoChoice.Type typeForTag(Asn1Tag tag) {
        RevocationInfoChoice.Type type;
        if (tag.getNumber() == 1L) {
            type = RevocationInfoChoice.Type.OTHER;
        } else {
            type = RevocationInfoChoice.Type.CRL;
        }
        return type;
    }

    public enum Type {
        CRL, OTHER;

        /**
         * Hands out a copy, so a caller editing the array leaves the enum and other callers'
         * arrays unchanged.
         */
        public static Type[] copyValues() {
            return values().clone();
        }
    }
}
