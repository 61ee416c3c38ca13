package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the reasons for a revocation as the BIT STRING shown below. It encodes and decodes with
 * the same tag as BitString.
 */
public class ReasonFlags extends ASN1Structure {
    /**
     * <pre>
     * ReasonFlags ::= BIT STRING {
     *      unused	(0),
     *      keyCompromise (1),
     *      cACompromise (2),
     *      affiliationChanged (3),
     *      superseded (4),
     *      cessationOfOperation (5),
     *      certificateHold (6),
     *      privilegeWithdrawn (7),
     *      aACompromise (8) }
     * </pre>
     */

    public static final TypeTag TAG = BitString.defaultTag;

    public static final TypeReader DECODER = new ReasonFlagsDecoder();

    private final BitSet bits;

    private static final Logger LOGGER = LoggerFactory.getLogger(ReasonFlags.class);

    public ReasonFlags(final BitString bits) {
        super();
        LOGGER.info("bits = " + bits);
        HashUtils.validate(bits);

        // Only the BitSet is kept. encode() rebuilds a BitString from it.
        this.bits = bits.getBits();
    }

    @Override
    public final void encode(final TypeTag taggingTag, final OutputStream output) throws IOException {
        // The second argument is BitSet.length(): the index of the highest set bit plus one.
        // Trailing clear bits are dropped. For example, bits {1, 4} give a length of 5.
        new BitString(bits, bits.length()).encode(taggingTag, output);
    }

    @Override
    public final TypeTag tag() {
        return TAG;
    }

    @Override
    public String toString() {
        return "ReasonFlags [bits=" + bits + "]";
    }

    static final class ReasonFlagsDecoder implements TypeReader {
        private final TypeReader decoder;

        public ReasonFlagsDecoder() {
            super();
            decoder = BitString.decoder;
        }

        @Override
        public final boolean accepts(final TypeTag tag) {
            return TAG.equals(tag);
        }

        @Override
        public final Encodable decode(final InputStream input) throws IOException {
            return decodeWithTag(TAG, input);
        }

        @Override
        public final Encodable decodeWithTag(final TypeTag taggingTag, final InputStream input) throws IOException {
            // The caller's tagging tag goes straight to the BIT STRING decoder, so an implicit tag
            // replaces the BIT STRING tag.
            final BitString bits = (BitString) decoder.decodeWithTag(taggingTag, input);
            return new ReasonFlags(bits);
        }
    }

}
