/*
 * Decodes a responder identifier that is either a name under tag [1] or an octet string under tag
 * [2]. One ChoiceDecoder both checks the tag and reads the value, and the result is wrapped in a
 * ResponderID built from whichever branch was present. The two-argument decode ignores the tag it
 * is given and reads from the stream alone.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedObject2;
import com.melrinia.security.asn1.ChoiceDecoder;
import com.melrinia.security.asn1.ChoiceValue;
import com.melrinia.security.pkix.x509.X500Name;

import java.io.IOException;
import java.io.InputStream;

/**
 * Парсер для {@link ResponderID}.
 */
final class ResponderIdDecoder implements Decoder2 {
    /** Парсер для имени в [1] или для OctetString в [2]. */
    private final ChoiceDecoder choice = new ChoiceDecoder();

    public ResponderIdDecoder() {
        this.choice.add(TaggedObject2.of(Asn1Tag.valueOf(1), X500Name.DECODER));
        // supportsTag answers through this same choice, so a branch added here also changes which
        // tags are accepted.
        this.choice.add(TaggedObject2.of(Asn1Tag.valueOf(2), OctetStringValue.DECODER));
    }

    /** {@inheritDoc} */
    @Override
    public final boolean supportsTag(final Asn1Tag tag) {
        return this.choice.supportsTag(tag);
    }

    /** {@inheritDoc} */
    @Override
    public final TaggedEncodable decode(InputStream is) throws DecodingException, IOException {
        // The choice result carries the matched tag and a TaggedObject2 whose value is the decoded
        // inner element, so each branch unwraps it twice.
        final ChoiceValue v = (ChoiceValue) this.choice.decode(is);

        // -- определить, что это было -- имя или ключ
        if (v.getTag().equals(Asn1Tag.valueOf(1))) {
            final X500Name name = (X500Name) ((TaggedObject2) v.getValue()).getValue();
            return new ResponderID(name);
        } else {
            // Any tag other than [1] falls into this branch, so the cast assumes the choice
            // produced an octet string.
            final OctetStringValue key = (OctetStringValue) ((TaggedObject2) v.getValue()).getValue();
            return new ResponderID(key);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final TaggedEncodable decode(final Asn1Tag tag, final InputStream is) throws DecodingException, IOException {
        return this.decode(is);
    }
}
