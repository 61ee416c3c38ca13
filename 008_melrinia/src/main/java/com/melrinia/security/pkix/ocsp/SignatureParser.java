package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedObject2;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.CertificateChain;

import java.io.InputStream;

/**
 * Parser for the container object Signature from build-in primitive-object
 * sequence
 *
 */
final class SignatureParser extends AbstractPrimitiveDecoder {

    /**
     * Element order must match the positions read in decode: algorithm at 0, signature bits at 1,
     * optional [0] certificate list at 2.
     */
    public SignatureParser() {
        builder.add(AlgorithmIdentifier.TEMPLATE);
        builder.add(BitString.DECODER);
        builder.addOptional(TaggedObject2.createTemplate(
                Asn1Tag.valueOf(0L), CertificateChain.DECODER));
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
        final ASN1Sequence seq = decodeSequence(tag, input);

        AlgorithmIdentifier algId = (AlgorithmIdentifier) seq.get(0);
        BitString sign = (BitString) seq.get(1);
        // An absent optional [0] element comes back as null here, so certs stays null rather than
        // failing.
        TaggedObject2 certs = (TaggedObject2) seq.get(2);
        OcspSignature res = new OcspSignature(algId, sign);
        // The certificate list is unwrapped from its [0] tag before being stored.
        res.setCerts(certs == null ? null : (CertificateChain) certs.getValue());
        return res;
    }

}
