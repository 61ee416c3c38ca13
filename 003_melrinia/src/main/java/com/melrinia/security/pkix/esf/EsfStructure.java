/*
 * A sequence type built on ConstructedSequence that is either created empty or wrapped around an
 * existing ASN1Sequence. It is decoded from bytes through the shared DECODER, and decoding errors
 * are rethrown as PKIXException.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.ConstructedSequence;

public class EsfStructure extends ConstructedSequence {
    public static final Decoder2 DECODER = new CrlOcspRefDecoder();

    public EsfStructure() {
        super(EsfStructure.class);
    }

    /**
     * Package-private, so only code in this package can wrap an existing sequence.
     */
    EsfStructure(ASN1Sequence source) {
        super(source, EsfStructure.class);
    }

    public static EsfStructure decode(byte[] data) throws PKIXException {
        try {
            return (EsfStructure) BerUtil.decode(DECODER, data);
        } catch (DecodingException ex) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex);
        }
    }
}
