package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.TaggedValueSet;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * <pre>
 * Attribute ::= SEQUENCE {
 * 		type AttributeType
 * 		values SET OF AttributeValue }
 * 
 * -- Use a set containing one value if only one value is allowed
 * AttributeType ::= OBJECT IDENTIFIER
 * 
 * AttributeValue ::= ANY DEFINED BY AttributeType
 * 
 * X.501
 * </pre>
 * 
 *
 */
public class Attribute extends FormatCodec {

    private final PolicyOid type;
    private final TaggedValueSet values;

    public static final Decoder2 PARSER = new AttributeParser();

    /**
     * @param type тип атрибута
     * @param values значения атрибута
     */
    public Attribute(PolicyOid type, TaggedValueSet values) {
        super(Attribute.class);
        debug("type = " + type + ", values = " + values);
        this.type = type;
        this.values = values;
    }

    @Override
    public final void encode(Asn1Tag asn1Tag, OutputStream os) throws IOException {
        // Writes type then values; the parser reads them back by position, so this order must not
        // change.
        final ASN1Sequence se = new ASN1Sequence();
        se.add(type);
        se.add(values);
        se.encode(asn1Tag, os);
    }

    @Override
    public String toString() {
        return "Attribute [oid=" + type + ", values=" + values + "]";
    }

    static final class AttributeParser extends FormatStreamReader {

        public AttributeParser() {
            // Each value inside the set stays an AnyValue, kept encoded; decoding it by type is
            // left to the caller.
            template.add(PolicyOid.DECODER);
            // values
            template.add(TaggedValueSet.newReader(AnyValue.PARSER));
        }

        @Override
        public final TaggedEncodable decode(Asn1Tag tag, InputStream is) throws DecodingException, IOException {
            final ASN1Sequence seq = parseTyped(tag, is);
            // Indexes 0 and 1 follow the template order; reordering the template breaks these
            // casts.
            return new Attribute((PolicyOid) seq.getElement(0),
                    (TaggedValueSet) seq.getElement(1));
        }
    }

}
