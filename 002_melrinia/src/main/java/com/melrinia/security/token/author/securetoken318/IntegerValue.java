/*
 * DER INTEGER built on BigInteger, with tag UNIVERSAL 2 and the primitive kind. Its content is
 * BigInteger's minimal two's-complement form, so 255 gives {0x00, 0xFF}: the leading zero keeps it
 * positive. -1 gives {0xFF}. The content bytes are computed once and cached; encode writes a
 * DerHeader carrying the content length, then the bytes.
 */
package com.melrinia.security.token.author.securetoken318;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;

public final class IntegerValue extends BigInteger implements Encodable {

    private static Tag integerTag = new Tag(Tag.TagClass.UNIVERSAL, 2L);
    private static EncodingKind integerKind = EncodingKind.PRIMITIVE;

    public static final Codec PARSER = new IntegerParser();

    /**
     * Lazily filled by getEncodedBytes; the value never changes once set.
     */
    private byte[] encodedBytes;

    private byte[] getEncodedBytes() {
        if (encodedBytes == null) {
            encodedBytes = toByteArray();
        }
        return encodedBytes;
    }

    /**
     * Goes through toByteArray because BigInteger offers only a byte-array constructor to
     * subclasses; the bytes are read back as the same value.
     */
    public IntegerValue(long v) {
        super(BigInteger.valueOf(v).toByteArray());
    }

    public IntegerValue(BigInteger v) {
        super(v.toByteArray());
    }

    @Override
    public Tag getTag() {
        return integerTag;
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        this.encode(integerTag, out);
    }

    /**
     * Accepts any tag, so the caller may tag implicitly; encode(OutputStream) passes the universal
     * tag.
     */
    @Override
    public void encode(Tag tag, OutputStream os) throws IOException {
        new DerHeader(tag, integerKind, getEncodedBytes().length).encode(os);
        os.write(getEncodedBytes());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IntegerValue)) {
            return false;
        } else {
            IntegerValue ib = (IntegerValue) o;
            return integerTag.equals(integerTag)
                    && Arrays.equals(getEncodedBytes(), ib.getEncodedBytes());
        }
    }

    @Override
    public int hashCode() {
        // Hashes the full encoding, header included, not just the content bytes.
        return 31 + Arrays.hashCode(AnyAsn1Object.Asn1Utils.getEncoded(this));
    }

    public static final class IntegerParser implements Codec {
    }

}
