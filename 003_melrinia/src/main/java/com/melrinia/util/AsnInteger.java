/*
 * Extends BigInteger with ASN.1 INTEGER encoding. The content is the value's two's-complement
 * bytes, written after a header built from the tag, the primitive form and the content length.
 * Encoding uses either the universal tag 2 or a tag the caller supplies, and decode reads a value
 * back through BerUtil with a shared DefaultDecoder.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Random;

public class AsnInteger extends BigInteger implements TaggedEncodable
{

    private static final long serialVersionUID = 886972449294198557L;
    public static final Asn1Tag INTEGER_TAG;
    public static final TagClass DEFAULT_CLASS;
    public static final Decoder2 DECODER;
    /**
     * Filled on first use, and since a BigInteger value never changes, the cached bytes stay valid
     * for the object's life.
     */
    private byte cachedBytes[];

    private byte[] getContentBytes()
    {
        // toByteArray gives the shortest two's-complement form: 127 yields one byte 0x7F, while
        // 128 yields two bytes 0x00 0x80, and the header length follows from that.
        if(cachedBytes == null)
            cachedBytes = toByteArray();
        return cachedBytes;
    }

    private Asn1Object buildHeader(Asn1Tag tag)
    {
        return new Asn1Object(tag, DEFAULT_CLASS, getContentLength());
    }

    public AsnInteger(String val)
    {
        super(val);
    }

    public AsnInteger(String val, int radix)
    {
        super(val, radix);
    }

    public AsnInteger(byte value[])
    {
        super(value);
    }

    public AsnInteger(int signum, byte src[])
    {
        super(signum, src);
    }

    public AsnInteger(int bitLength, Random rnd)
    {
        super(bitLength, rnd);
    }

    public AsnInteger(int bitLength, int certainty, Random rnd)
    {
        super(bitLength, certainty, rnd);
    }

    public AsnInteger(long value)
    {
        super(BigInteger.valueOf(value).toByteArray());
    }

    public AsnInteger(BigInteger value)
    {
        super(value.toByteArray());
    }

    @Override
    public Asn1Tag getTag()
    {
        return INTEGER_TAG;
    }

    @Override
    public void encode(OutputStream os)
            throws IOException
    {
        encode(getTag(), os);
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream os)
            throws IOException
    {
        // The header comes first, then the content. Both take their length from the same cached
        // array, so they agree.
        buildHeader(tag).encodeTo(os);
        os.write(getContentBytes());
    }

    public long getContentLength()
    {
        return (long)getContentBytes().length;
    }

    public static AsnInteger decode(byte buf[])
            throws DecodingException
    {
        // The cast throws ClassCastException if the decoder returns anything other than an
        // AsnInteger.
        return (AsnInteger)BerUtil.decode(DECODER, buf);
    }

    @Override
    public byte[] encode()
    {
        return BerUtil.getEncoded(getTag(), this);
    }

    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof AsnInteger))
            return false;
        AsnInteger other = (AsnInteger)obj;
        // Two serials with equal values are equal only if both are AsnInteger instances, so a
        // AsnInteger is never equal to a plain BigInteger. This departs from BigInteger.equals.
        return getTag().equals(other.getTag()) && Arrays.equals(getContentBytes(), other.getContentBytes());
    }

    @Override
    public int hashCode()
    {
        int result;
        result = 1;
        // The hash comes from the full encoded bytes returned by BerUtil.getEncoded, not from the
        // numeric value alone.
        result = 31 * result + Arrays.hashCode(BerUtil.getEncoded(this));
        return result;
    }

    static
    {
        INTEGER_TAG = new Asn1Tag(Asn1TagClass.UNIVERSAL, 2L);
        DEFAULT_CLASS = TagClass.PRIMITIVE;
        DECODER = new DefaultDecoder();
    }
}
