package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1TaggedObject;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.primitive.Time;

import java.io.InputStream;

/**
 * Decoders follow TBSCertList field order; the optional version, nextUpdate, revoked list and
 * tagged extensions may each be missing.
 */
final class TbsCertListTemplate extends AbstractPrimitiveDecoder {
    public TbsCertListTemplate() {
        builder.addOptional(IntegerValue.DECODER);
        builder.add(AlgorithmIdentifier.TEMPLATE);
        builder.add(X500Name.DECODER);
        builder.add(Time.DECODER);
        builder.addOptional(Time.DECODER);
        builder.addOptional(RevokedCertificates.DECODER);
        builder.addOptional(Asn1TaggedObject.explicit(ASN1Tag.context(0), Extensions.TEMPLATE));
    }

    @Override
    public final ASN1Parameters decode(ASN1Tag tag, InputStream is) throws ASN1Exception {
        // Slots 0 to 6 keep their positions even when optional fields are absent; missing ones
        // read as null.
        final ASN1Encoder seq = decodeSequence(tag, is);

        Version version = null;
        IntegerValue version_int = (IntegerValue) (seq.getObjectAt(0));
        if (version_int != null) {
            // The decoded integer is mapped to a Version; a value other than v2 makes the
            // constructor throw.
            version = Version.fromInteger(version_int);
        }

        final AlgorithmIdentifier signature = (AlgorithmIdentifier) seq.getObjectAt(1);
        final X500Name issuer = (X500Name) seq.getObjectAt(2);
        final Time thisUpdate = (Time) seq.getObjectAt(3);
        final Time nextUpdate = (Time) seq.getObjectAt(4);
        final RevokedCertificates revokedCertificates = (RevokedCertificates) seq.getObjectAt(5);
        final Asn1TaggedObject extensions_ = (Asn1TaggedObject) seq.getObjectAt(6);

        // Version goes through the constructor before the setters, because the revoked list and
        // CRL extension checks depend on it.
        final TbsCertList cert = new TbsCertList(version, signature, issuer, thisUpdate);
        cert.setNextUpdate(nextUpdate);
        cert.setRevokedCertificates(revokedCertificates);
        // The explicit tag wrapper is unwrapped to its inner Extensions; absence stays null.
        cert.setCrlExtensions(extensions_ == null ? null : (Extensions) extensions_.getValue());
        return cert;
    }

}
