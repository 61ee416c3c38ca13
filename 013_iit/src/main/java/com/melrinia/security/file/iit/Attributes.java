/*
 * Set-valued ASN.1 type whose parser decodes a set of DirectoryAttributesType elements through the
 * inherited set decoder and wraps the result. The element type is fixed by the parser's
 * constructor.
 */
package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;

public class Attributes extends Asn1SetBase {
    public Attributes() {
        super(Attributes.class);
    }

    /**
     * Builds from an already decoded AttributeSet; the parser uses this to wrap its result.
     */
    Attributes(final AttributeSet other) {
        super(other, Attributes.class);
    }


    @Override
    public String toString() {
        final StringBuffer output;
        (output = new StringBuffer()).append("Attributes [set=");
        output.append(set);
        output.append("]");
        return output.toString();
    }


    static final class AttributesParser extends AbstractSetParser {
        public AttributesParser() {
            super(DirectoryAttributesType.TYPE);
        }

        @Override
        public final ASN1Value parse(final Tag tag, final InputStream stream) throws IOException {
            // The inherited decoder has to yield an AttributeSet here, or the cast throws
            // ClassCastException.
            return new Attributes((AttributeSet) decoder.parse(tag, stream));
        }
    }

    /**
     * Shared parser instance; SignedContainer registers it for its context-tag-0 element.
     */
    public static final BodyDecoderFactory parser = new AttributesParser();
}
