/*
 * Decodes a bit string and wraps it as a ReasonFlags value. It accepts only the ReasonFlags tag
 * and hands the bit parsing itself to the shared BitString decoder.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;

import java.io.IOException;
import java.io.InputStream;

final class BitStringDecoder implements Decoder2 {
    private final Decoder2 bitStringDecoder;

    public BitStringDecoder() {
        this.bitStringDecoder = BitString.DECODER;
    }

    @Override
    public final boolean matchesTag( Asn1Tag type) {
        return ReasonFlags.TAG.equals( type);
    }

    @Override
    public final TaggedEncodable decode( InputStream is) throws DecodingException, IOException {
        // Without an explicit tag the ReasonFlags tag is assumed, so both decode entry points
        // share one path.
        return decode( ReasonFlags.TAG, is);
    }

    @Override
    public final TaggedEncodable decode( Asn1Tag type, InputStream is) throws DecodingException, IOException {
        BitString parsed = (BitString) this.bitStringDecoder.decode( type, is);
        return new ReasonFlags( parsed);
    }
}
