package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedObject2;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.primitive.Time;

import java.io.InputStream;

/**
 * Decodes a TBSCertList sequence of seven positional fields, three of them required, and assembles
 * a TbsCertList, whose constructor and setters enforce the version rules.
 */
final class TbsCertListTemplate extends AbstractPrimitiveDecoder {
    public TbsCertListTemplate() {
        builder.addOptional(AsnInteger.DECODER);
        builder.add(AlgorithmIdentifier.TEMPLATE);
        builder.add(X500Name.DECODER);
        builder.add(Time.DECODER);
        builder.addOptional(Time.DECODER);
        builder.addOptional(RevokedCertificates.DECODER);
        // The CRL extensions arrive wrapped in an explicit [0] tag, so the decoded element is a
        // TaggedObject2 rather than Extensions.
        builder.addOptional(TaggedObject2.explicit(Asn1Tag.valueOf(0), Extensions.TEMPLATE));
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream is) throws DecodingException {
        final ASN1Sequence seq = decodeSequence(tag, is);

        Version version = null;
        AsnInteger version_int = (AsnInteger) (seq.get(0));
        // An absent optional field reads as null here, which leaves version null instead of
        // failing.
        if (version_int != null) {
            version = Version.fromInteger(version_int);
        }

        final AlgorithmIdentifier signature = (AlgorithmIdentifier) seq.get(1);
        final X500Name issuer = (X500Name) seq.get(2);
        final Time thisUpdate = (Time) seq.get(3);
        final Time nextUpdate = (Time) seq.get(4);
        final RevokedCertificates revokedCertificates = (RevokedCertificates) seq.get(5);
        final TaggedObject2 extensions_ = (TaggedObject2) seq.get(6);

        // The constructor throws IllegalArgumentException for any version other than v2. It runs
        // before the setters because setRevokedCertificates and setCrlExtensions check the version
        // already stored, so for example CRL extensions with no version field throw.
        final TbsCertList cert = new TbsCertList(version, signature, issuer, thisUpdate);
        cert.setNextUpdate(nextUpdate);
        cert.setRevokedCertificates(revokedCertificates);
        cert.setCrlExtensions(extensions_ == null ? null : (Extensions) extensions_.getValue());
        return cert;
    }

}
