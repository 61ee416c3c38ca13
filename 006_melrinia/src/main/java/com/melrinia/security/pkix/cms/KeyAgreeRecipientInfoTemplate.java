package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.support.Asserts;

import java.io.InputStream;

/**
 * Decodes the identifier and octet-string pair written by KeyAgreeRecipientInfo2.encode.
 */
final class KeyAgreeRecipientInfoTemplate extends AbstractPrimitiveDecoder {
    public KeyAgreeRecipientInfoTemplate() {
        this.builder.addElement(KeyAgreeRecipientIdentifier.TEMPLATE);
        this.builder.addElement(Asn1OctetString.TEMPLATE);
    }
    
    @Override
    public final ASN1Parameters decode(final ASN1Tag in, final InputStream source) {
        final ASN1Encoder dec = decodeSequence(in, source);
        // Both elements are mandatory, so the decoded sequence must have exactly two entries.
        Asserts.check(dec.size() == 2);
        return new KeyAgreeRecipientInfo2((KeyAgreeRecipientIdentifier)dec.elementAt(0), (Asn1OctetString)dec.elementAt(1));
    }
}
