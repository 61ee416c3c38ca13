/*
 * Wraps one character-string value as a directory string and forwards text conversion, tag lookup
 * and encoding to that wrapped value. A Java string is wrapped in the first string type whose
 * constructor accepts it. An already built value is accepted only if it is one of five allowed
 * string classes.
 */
package com.melrinia.util;

import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * DirectoryString  ::= CHOICE
 * {
 * teletexString     TeletexString (SIZE (1..MAX)),
 * printableString   PrintableString (SIZE (1..MAX)),
 * universalString   UniversalString (SIZE (1..MAX)),
 * utf8String        UTF8String (SIZE (1..MAX)),
 * bmpString         BMPString (SIZE (1..MAX))
 * }
 */
public class DirectoryString extends TaggedPrimitive {

    /**
     * Single shared DirectoryStringDecoder, held as a Decoder2, for reading this type.
     */
    public final static Decoder2 EMPTY = new DirectoryStringDecoder();

    public DirectoryString(String str) throws CharConversionException {
        super(DirectoryString.class, chooseString(str));
    }

    // Tries each string type in turn until one accepts the characters
    private static TaggedEncodable chooseString(String str) throws CharConversionException {
        // Order matters: Utf8String is tried first, so any string it accepts never reaches the
        // other types. CharacterString is the last resort, and its CharConversionException is not
        // caught, so it propagates out of the constructor.
        TaggedEncodable result;
        try {
            result = new Utf8String(str);
        } catch (CharConversionException cce0) {
            try {
                result = new BerCharString(str);
            } catch (CharConversionException cce1) {
                try {
                    result = new TeletexStringValue(str);
                } catch (CharConversionException cce2) {
                    result = new CharacterString(str);
                }
            }
        }
        return result;
    }

    public DirectoryString(TaggedEncodable te) {
        super(DirectoryString.class, te);
        // The superclass constructor has already stored the value when this check runs. Any class
        // other than the five listed makes construction fail with IllegalArgumentException.
        if (!(te instanceof BerCharString)
                && !(te instanceof BmpStringValue)
                && !(te instanceof Utf8String)
                && !(te instanceof TeletexStringValue)
                && !(te instanceof CharacterString)
                ) {
            throw new IllegalArgumentException("DirectoryString must be ASN1TeletexString, " +
                    "ASN1PrintableString, " +
                    "ASN1UniversalString, " +
                    "ASN1UTF8String, " +
                    "or ASN1BMPString");
        }
    }

    @Override
    public String toString() {
        return inner.toString();
    }

    @Override
    public Asn1Tag getTag() {
        return inner.getTag();
    }

    @Override
    public void encode(Asn1Tag context, OutputStream bos) throws IOException {
        inner.encode(context, bos);
    }

}
