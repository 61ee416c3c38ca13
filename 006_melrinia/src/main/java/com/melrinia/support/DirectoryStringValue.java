package com.melrinia.support;

import com.melrinia.util.BmpStringValue;
import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.BerCharString;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TeletexStringValue;
import com.melrinia.util.Utf8String;
import com.melrinia.util.CharacterString;
import com.melrinia.util.DirectoryString;
import com.melrinia.security.pkix.primitive.TaggedPrimitive2;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Internal class to handle X.500 type DirectoryString
 * The X.500 DirectoryString can be T61String, or 
 * PrintableString, or UniversalString, or BMPString, 
 * or UTF8String. 
 */
public class DirectoryStringValue extends TaggedPrimitive2 {
    public final static Decoder2 DEFAULT_TYPE = DirectoryString.EMPTY;

    /**
     * Creates a DirectoryString.
     * 
     * @param str
     *            the String to be encoded.
     * @exception CharConversionException
     *                if the String can not be represented.
     */
    public DirectoryStringValue(final String str) throws CharConversionException {
        // The string type is chosen before the superclass is built, so an unencodable string fails
        // construction.
        super(DirectoryStringValue.class, selectStringType(str));
    }

    /**
     * Tries the narrowest encodings first: Printable, then T.61, then UniversalString, with UTF-8
     * last. Only the UTF-8 attempt can let a CharConversionException out of this method. BMPString
     * is never chosen here, although the other constructor accepts it.
     */
    private static TaggedEncodable selectStringType(String str) throws CharConversionException {
        TaggedEncodable wrapped;

        // Пробуем печатные символы.
        try {
            wrapped = new BerCharString(str);
        } catch (CharConversionException e) {
            // Есть символы, не входящие в допустимый набор. Будем искать дальше.

            // Пробуем Т.61
            try {
                wrapped = new TeletexStringValue(str);
            } catch (CharConversionException e1) {
                // Есть символы, не входящие в допустимый набор. Будем искать дальше.

                // Пробуем универсальный юникод.
                try {
                    wrapped = new CharacterString(str);
                } catch (CharConversionException e2) {
                    // Все еще проблема. Будем искать дальше.

                    // Пробуем UTF-8
                    wrapped = new Utf8String(str);
                }
            }
        }

        return wrapped;
    }

    /**
     * Creates a DirectoryString.
     * 
     * @param val
     *            the value to be encoded.
     */
    public DirectoryStringValue(final TaggedEncodable val) {
        super(DirectoryStringValue.class, val);

        // Only the five DirectoryString choices are accepted; any other value throws once the
        // superclass has been constructed.
        if ((val instanceof TeletexStringValue) || (val instanceof BmpStringValue)
                || (val instanceof BerCharString) || (val instanceof CharacterString)
                || (val instanceof Utf8String)) 
              {}
        else {
            throw new IllegalArgumentException("DirectoryString must be ASN1TeletexString, ASN1PrintableString, ASN1UniversalString, ASN1UTF8String, or ASN1BMPString");
        }

    }

    @Override
    public String toString() {
        // toString, getTag and encode all delegate to the wrapped string, so the encoding keeps
        // the chosen string type's own tag.
        return wrapped.toString();
    }

    @Override
    public Asn1Tag getTag() {
        return wrapped.getTag();
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        wrapped.encode(tag, out);
    }
}
