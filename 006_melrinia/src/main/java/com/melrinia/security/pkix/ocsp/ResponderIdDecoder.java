package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.Asn1TaggedObject;
import com.melrinia.security.asn1.ChoiceDecoder;
import com.melrinia.security.asn1.ChoiceValue;
import com.melrinia.security.pkix.x509.X500Name;

import java.io.IOException;
import java.io.InputStream;

/**
 * Парсер для {@link ResponderID}.
 */
final class ResponderIdDecoder implements ASN1Decoder {
    /** Парсер для имени в [1] или для OctetString в [2]. */
    private final ChoiceDecoder choice = new ChoiceDecoder();

    public ResponderIdDecoder() {
        // Alternative [1] holds the responder's X500 name.
        this.choice.add(Asn1TaggedObject.of(ASN1Tag.tagOf(1), X500Name.DECODER));
        // Alternative [2] holds the responder key as an OCTET STRING.
        this.choice.add(Asn1TaggedObject.of(ASN1Tag.tagOf(2), Asn1OctetString.DECODER));
    }

    /** {@inheritDoc} */
    @Override
    public final boolean supportsTag(final ASN1Tag tag) {
        return this.choice.supportsTag(tag);
    }

    /** {@inheritDoc} */
    @Override
    public final ASN1Parameters decode(InputStream is) throws ASN1Exception, IOException {
        // The choice decoder picks the alternative by tag. A tag other than [1] or [2] fails in
        // the choice decoder before this method branches.
        final ChoiceValue v = (ChoiceValue) this.choice.decode(is);

        // -- определить, что это было -- имя или ключ
        if (v.getTag().equals(ASN1Tag.tagOf(1))) {
            final X500Name name = (X500Name) ((Asn1TaggedObject) v.getValue()).getValue();
            return new ResponderID(name);
        } else {
            final Asn1OctetString key = (Asn1OctetString) ((Asn1TaggedObject) v.getValue()).getValue();
            return new ResponderID(key);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final ASN1Parameters decode(final ASN1Tag tag, final InputStream is) throws ASN1Exception, IOException {
        // The given tag is ignored because the alternative is identified by the choice's own tags.
        return this.decode(is);
    }
}
