/*
 * Decodes a MonetaryValue from a three-element sequence: a character-string currency followed by
 * two integers, the amount and the exponent, read in that schema order.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.DecodingException;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerCharString;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.exception.SignerException;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

final class MonetaryValueDecoder extends BaseDecoder {

    public MonetaryValueDecoder() {
        schema.add( BerCharString.DECODER);
        schema.add( AsnInteger.DECODER);
        schema.add( AsnInteger.DECODER);
    }

    @Override
    public final TaggedEncodable decode( Asn1Tag type, InputStream is) throws DecodingException {
        ASN1Sequence items = parseElements( type, is);
        BerCharString currency = (BerCharString) items.get( 0);
        AsnInteger amount = (AsnInteger) items.get( 1);
        AsnInteger exp = (AsnInteger) items.get( 2);
        // Constructing MonetaryValue can reject its fields with a SignerException. That exception
        // is rethrown as a DecodingException with a fixed message, keeping the decoder's declared
        // failure type.
        try {
            return new MonetaryValue( currency, amount, exp);
        } catch( SignerException e) {
            throw new DecodingException( "Error decoding MonetaryValue");
        }
    }

}
