package com.melrinia.security.token.melrinia.integra;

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

    private final AlgorithmOid type;
    private final AttributeTypeAndValueSet values;

    public static final Asn1Codec PARSER = new AttributeParser();

    /**
     * @param type тип атрибута
     * @param values значения атрибута
     */
    public Attribute(AlgorithmOid type, AttributeTypeAndValueSet values) {
        super(Attribute.class);
        describe("type = " + type + ", values = " + values);
        this.type = type;
        this.values = values;
    }

    @Override
    public final void writeTo(Asn1Tag asn1Tag, OutputStream os) throws IOException {
        // Writes type then values; the parser reads them back by position, so this order must not
        // change.
        final Asn1Encoder se = new Asn1Encoder();
        se.add(type);
        se.add(values);
        se.writeTo(asn1Tag, os);
    }

    @Override
    public String toString() {
        return "Attribute [oid=" + type + ", values=" + values + "]";
    }

    static final class AttributeParser extends FormatStreamReader {

        public AttributeParser() {
            // Each value inside the set stays an AnyValue, kept encoded; decoding it by type is
            // left to the caller.
            template.add(AlgorithmOid.DECODER);
            // values
            template.add(new AttributeTypeAndValueSet.Builder(AnyValue.PARSER));
        }

        @Override
        public final Asn1Value parse(Asn1Tag tag, InputStream is) throws Asn1Exception, IOException {
            final Asn1Encoder seq = parseTyped(tag, is);
            // Indexes 0 and 1 follow the template order; reordering the template breaks these
            // casts.
            final Asn1Value value = new Attribute((AlgorithmOid) seq.getElement(0),
                    (AttributeTypeAndValueSet) seq.getElement(1));
            return value;
        }
    }

}
