package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a DirectoryString CHOICE into {@link DirectoryString}.
 */
class DirectoryStringDecoder implements Decoder2 {
    private final AsnChoice choice = new AsnChoice();

    DirectoryStringDecoder() {
        choice.addChoice(BerCharString.DECODER);
        choice.addChoice(CharacterString.CODER);
        choice.addChoice(Utf8String.DECODER);
        choice.addChoice(BmpStringValue.DECODER);
    }

    public boolean matchesTag(Asn1Tag tag) {
        return choice.matchesTag(tag);
    }

    public TaggedEncodable decode(InputStream in) throws DecodingException, IOException {
        return new DirectoryString(((Asn1ChoiceValue) choice.decode(in)).getValue());
    }

    public TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException, IOException {
        return decode(in);
    }
}
