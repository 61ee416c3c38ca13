/*
 * Decodes a two-way choice, a Name under context tag 1 or an octet string under tag 2, into a
 * ResponderID that holds whichever arm was read. The constructor registers both arms with one
 * AsnChoice, and both tag matching and decoding consult it.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.pkix.x509.Name;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnChoice;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValue;

import java.io.IOException;
import java.io.InputStream;

final class CertStatusTemplate implements Decoder2 {

    private final AsnChoice choice = new AsnChoice();

    public CertStatusTemplate() {
        choice.addChoice(TaggedValue.template(Asn1Tag.valueOf(1L), Name.DECODER));
        choice.addChoice(TaggedValue.template(Asn1Tag.valueOf(2L), OctetStringValue.DECODER));
    }

    @Override
    public final boolean matchesTag(Asn1Tag tag) {
        return choice.matchesTag(tag);
    }
    
    @Override
    public final TaggedEncodable decode(InputStream in) throws DecodingException, IOException {
        Asn1ChoiceValue value = (Asn1ChoiceValue) choice.decode(in);
        // Any tag other than 1 falls to the else branch, which takes the value to be the
        // octet-string arm registered as tag 2.
        if (value.getTag().equals(Asn1Tag.valueOf(1L))) {
            @SuppressWarnings("unchecked")
            Name name = (Name) ((TaggedValue) value.getValue()).getValue();
            return new ResponderID(name);
        } else {
            @SuppressWarnings("unchecked")
            OctetStringValue oct = (OctetStringValue) ((TaggedValue) value.getValue()).getValue();
            return new ResponderID(oct);
        }
    }
    
    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException, IOException {
        // The given tag is ignored, because the choice picks its arm from the tag it reads off the
        // stream.
        return decode(in);
    }
}
