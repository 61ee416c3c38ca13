/*
 * Decodes a signed-data sequence with six schema positions: version, digest algorithms,
 * encapsulated content, optional [0] certificates, optional [1] revocation lists and signer infos.
 * The required parts go to the SignedData constructor and the optional ones to setters.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class SignedDataDecoder extends BaseDecoder {
    public SignedDataDecoder() {
        this.schema.add(AsnInteger.DECODER);
        this.schema.add(AlgorithmIdentifiers.PARSER);
        this.schema.add(ContentInfo2.PARSER);
        // Context tags [0] and [1] tell the two optional elements apart. decode reads them at
        // indexes 3 and 4 and the signer infos at index 5.
        this.schema.addOptional(Asn1Tag.valueOf(0L), ExtCertAndCertSet.DECODER);
        this.schema.addOptional(Asn1Tag.valueOf(1L), CertificateLists.PARSER);
        this.schema.add(SignerInfos.TEMPLATE);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag expectedTag, InputStream source) {
        ASN1Sequence elements = this.parseElements(expectedTag, source);
        SignedData value = new SignedData((AsnInteger) elements.getValue(0),
                (AlgorithmIdentifiers) elements.getValue(1),
                (ContentInfo2) elements.getValue(2),
                (SignerInfos) elements.getValue(5));
        // The certificates and lists are set after construction because either element may be
        // absent from the input.
        value.setCertificates((ExtCertAndCertSet) elements.getValue(3));
        value.setCrls((CertificateLists) elements.getValue(4));
        return value;
    }
}
