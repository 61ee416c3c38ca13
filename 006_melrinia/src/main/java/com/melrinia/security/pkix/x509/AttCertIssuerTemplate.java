package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1ChoiceValue;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.IOException;
import java.io.InputStream;

final class AttCertIssuerTemplate extends BaseDecoder {
    {
        // Two alternatives: an untagged GeneralNames and a [0]-tagged CertificateTriple.
        template.add(GeneralNames.TEMPLATE);
        template.add(ASN1Tag.ofNumber(0L), CertificateTriple.DECODER);
    }

    @Override
    public final ASN1Parameters decode(final InputStream is) throws ASN1Exception, IOException {
        final ASN1ChoiceValue value = (ASN1ChoiceValue) template.decode(is);
        // The issuer's type comes from the tag of whichever alternative was decoded.
        final AttCertIssuer.Type type = AttCertIssuer.typeOf(value.getTag());
        final ASN1Parameters val = value.getValue();
        return new AttCertIssuer(type, val);
    }

}
