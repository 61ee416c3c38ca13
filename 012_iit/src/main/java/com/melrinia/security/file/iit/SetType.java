package com.melrinia.security.file.iit;

/**
 * The element readers of the certificate's SET types: SET reads an AttributeTypeAndValue,
 * SEQUENCE { type OBJECT IDENTIFIER, value ANY }, the element of a relative distinguished name.
 */
public final class SetType {
    public static final TypeReader SET;

    static {
        Asn1Stream.SequenceTemplate typeAndValue = Asn1Stream.newTemplate();
        typeAndValue.add(ObjectIdentifier.decoder);
        typeAndValue.add(AnyValue.reader);
        SET = typeAndValue;
    }

    private SetType() {
    }
}
