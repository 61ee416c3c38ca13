package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1BitString;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Layout: general names, an integer, then an optional bit string, decoded into an IssuerSerial.
 */
final class DistributionPointTemplate2 extends AbstractPrimitiveDecoder {
    public DistributionPointTemplate2() {
        builder.add(GeneralNames.TEMPLATE);
        builder.add(IntegerValue.DECODER);
        builder.addOptional(Asn1BitString.DECODER );
    }

    @Override
    public final ASN1Parameters decode(ASN1Tag tag, InputStream is) {
        final ASN1Encoder seq = decodeSequence(tag, is);
        // An absent trailing bit string leaves slot 2 null, and it is passed on as null.
        int i = 0;
        final GeneralNames serialNumber = (GeneralNames) seq.getObjectAt(i++);
        final IntegerValue serialNumber2 = (IntegerValue) seq.getObjectAt(i++);
        final Asn1BitString issuerUid = (Asn1BitString) seq.getObjectAt(i++);
       
        return new IssuerSerial(serialNumber, serialNumber2, issuerUid);
    }

}
