/*
 * Wraps one of three string-like values (a BinaryDocument, a BmpStringValue or a Utf8String) and
 * records which one through an int choice. The constructor is private, so only the three ofX
 * factories set the choice, and each pairs it with the matching inner type. getTag and the asX
 * accessors both depend on that pairing. encode writes the inner value directly, and the wrapper
 * adds no bytes of its own.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Asn1Assert;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.BmpStringValue;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.EncodedValue;
import com.melrinia.util.BinaryDocument;
import com.melrinia.util.Utf8String;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;

import java.io.IOException;
import java.io.OutputStream;

public class NameChoice extends TaggedPrimitive {

    public static final int FIRST_CHOICE = 1;
    public static final int SECOND_CHOICE = 2;
    public static final int THIRD_CHOICE = 3;

    private final int choice;


    private NameChoice(int choice, EncodedValue inner) {
        super(NameChoice.class, inner);
        this.choice = choice;
    }

    public int getChoice() {
        return this.choice;
    }

    /**
     * This casts without checking the choice, so on a value built by ofSecond, asFirst throws
     * ClassCastException.
     */
    public BinaryDocument asFirst() {
        return (BinaryDocument) this.inner;
    }

    public BmpStringValue asSecond() {
        return (BmpStringValue) this.inner;
    }

    public Utf8String asThird() {
        return (Utf8String) this.inner;
    }

    public static NameChoice ofFirst(BinaryDocument name) {
        return new NameChoice(FIRST_CHOICE, name);
    }

    public static NameChoice ofSecond(BmpStringValue name) {
        return new NameChoice(SECOND_CHOICE, name);
    }

    public static NameChoice ofThird(Utf8String name) {
        return new NameChoice(THIRD_CHOICE, name);
    }

    public static final Decoder2 DECODER = new NameChoiceDecoder();

    @Override
    public Asn1Tag getTag() {
        // Example: ofThird(name) sets choice 3, so both earlier tests fail and the assert branch
        // returns UTF8_TAG.
        if (choice == FIRST_CHOICE) {
            return BinaryDocument.BINARY_TAG;
        } else if (choice == SECOND_CHOICE) {
            return BmpStringValue.TAG;
        } else {
            Asn1Assert.assertTrue(choice == THIRD_CHOICE);
            return Utf8String.UTF8_TAG;
        }
    }

    public static NameChoice fromBytes( byte[] der ) throws PKIXException {
        try {
            return (NameChoice) BerUtil.decode( DECODER, der );
        } catch ( DecodingException e ) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e );
        }
    }

    @Override
    public void encode( Asn1Tag  type, OutputStream stream ) throws IOException {
        // The type argument is not used; the inner value is written through its single-argument
        // encode.
        this.inner.encode( stream );
    }
}
