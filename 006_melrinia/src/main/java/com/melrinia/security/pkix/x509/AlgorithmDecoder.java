package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1BitString;
import com.melrinia.security.asn1.ASN1Object;
import com.melrinia.security.asn1.ASN1Sequence;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class AlgorithmDecoder extends AbstractPrimitiveDecoder
{
    public AlgorithmDecoder()
    {
         // The order of these three templates fixes the positions read in decode: 0, 1 and 2.
         super.template.add(TbsCertList.TEMPLATE);
         super.template.add(AlgorithmIdentifier.TEMPLATE);
         super.template.add(ASN1BitString.TEMPLATE);
    }

    @Override
    public final ASN1Object decode(ASN1Tag currentTag, InputStream in)
    {
        // The result is a CertificateList, built from tbsCertList, signatureAlgorithm and
        // signature.
        ASN1Sequence seq = decodeSequence(currentTag, in);
        TbsCertList tbsList = (TbsCertList)seq.get(0);
        AlgorithmIdentifier signatureAlgorithm = (AlgorithmIdentifier)seq.get(1);
        ASN1BitString signature = (ASN1BitString)seq.get(2);
        return new CertificateList(tbsList, signatureAlgorithm, signature);
    }

}
