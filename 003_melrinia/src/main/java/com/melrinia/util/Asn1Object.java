package com.melrinia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * ASN.1 identifier and length header (X.690), without the content octets. A length of -1 means
 * indefinite length.
 */
public class Asn1Object {
    /**
     * The tag.
     */
    private final Asn1Tag tag;

    /**
     * The length.
     */
    private long length;

    /**
     * The form.
     */
    private final TagClass form;

    /**
     * The encoding, once computed.
     */
    private byte[] encoded;

    /**
     *
     * @return the total number of bytes required to encode the entire object,
     *         including any header as well as any object data.
     */
    public long getEncodedLength() {
        // Header size plus content length, for example a 2-byte header with length 5 gives 7.
        // Returns -1 when the length is indefinite.
        final long returnValue;
        if(length == -1) {
            returnValue = -1;
        } else {
            returnValue = (encode().length + length);
        }
        return returnValue;
    }

    /**
     * Returns the tag of this object.
     * @return the tag of this object.
     */
    public Asn1Tag getTag() {
        return tag;
    }

    /**
     * Returns the length of this object, in bytes.
     * @return the length of this object, in bytes.
     */
    public long getLength() {
        return length;
    }

    /**
     * Returns the form of this object.
     * @return the form of this object.
     */
    public TagClass getForm() {
        return form;
    }

    //========== CONSTRUCTORS ==========

    /**
     * Allows the ASN.1 header to be decoded from an InputStream, without advancing through it.
     *
     * @param in the InputStream to decode.  The input stream's mark and reset
     *           methods MUST be supported.
     * @return the decoded header.
     * @throws DecodingException if a problem is encountered while decoding the
     *                           object header.
     * @throws IOException       if an error occurs while reading from the stream, or if the mark
     *                           method is not supported.
     */
    public static Asn1Object decodeFrom(InputStream in) throws DecodingException, IOException {
        if (!in.markSupported()) {
            throw new IOException("Mark not supported on this input stream");
        }
        // The mark limit of 32 must cover the whole header, or reset fails. Very long tag or
        // length fields could exceed it.
        in.mark(32);
        Asn1Object result = new Asn1Object(in);
        in.reset();
        return result;
    }



    public Asn1Object(InputStream in) throws DecodingException, IOException {
        // Parse the ASN.1 header as defined in X.690
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        int i  = in.read();
        if (i == -1) {
            throw new DecodingException("End-of-file reached while decoding ASN.1 header");
        }
        temp.write(i);
        byte head = (byte) i;

        // Read the class and constructed bits
        Asn1TagClass tagClass = Asn1TagClass.fromValue((head & 0xff) >>> 6);
        if ((head & 0x20) == 0x20) {
            form = TagClass.CONSTRUCTED;
        } else {
            form = TagClass.PRIMITIVE;
        }

        long number;

        // If the tag number is 0x1fl, then the tag was encoded in long form,
        // so we need to read additional bytes.
        if ((head & 0x1f) == 0x1f) {
            // Read each byte until we hit one that doesn't have the extension flag
            List septets = new ArrayList();
            byte b;
            do {
                i = in.read();
                if (i == -1) {
                    throw new DecodingException("End-of-file reached while decoding ASN.1 header");
                }
                temp.write(i);
                b = (byte) i;

                septets.add(b);
            } while ((b & 0x80) == 0x80);
            Asn1Assert.assertTrue(!septets.isEmpty());

            // The septets are packed right-aligned into whole bytes. For example, 2 septets make
            // 14 bits, so 2 bytes.
            byte[] buffer = new byte[(((septets.size() * 7) + 7) / 8)];
            for (int j = 0; j < buffer.length; ++j) {
                buffer[j] = 0;
            }

            int leftShift = 0;
            int byteReference = buffer.length - 1;
            for (int septetReference = septets.size() - 1; septetReference >= 0; --septetReference) {
                Asn1Assert.assertTrue(septetReference >= 0);
                Asn1Assert.assertTrue(septetReference < septets.size());
                Asn1Assert.assertTrue(byteReference >= 0);
                Asn1Assert.assertTrue(byteReference < buffer.length);
                // The septets are walked from least significant to most significant. Each one
                // fills the current byte from leftShift, and its high bits spill into the previous
                // byte.
                byte septet = (byte) (((Byte) septets.get(septetReference)) & 0x7f);
                buffer[byteReference] |= (septet << leftShift);
                if (leftShift > 1) {
                    Asn1Assert.assertTrue(byteReference > 0);
                    --byteReference;
                    buffer[byteReference] |= (septet >>> (8 - leftShift));
                }
                // The bit offset advances by 7 modulo 8: 0, 7, 6, 5 and so on, matching how 7-bit
                // groups straddle byte boundaries.
                leftShift = (leftShift + 7) % 8;
            }

            BigInteger _bigNumber = new BigInteger(1, buffer);
            // Values greater than Long.MAX_VALUE are not supported.
            number = _bigNumber.longValue();
        } else {
            number = head & 0x1f;
        }
        tag = new Asn1Tag(tagClass, number);

        i = in.read();
        if (i == -1) {
            throw new DecodingException("End-of-file reached while decoding ASN.1 header");
        }
        temp.write(i);
        byte initialLengthOctet = (byte) i;
        if ((initialLengthOctet & 0x80) == 0) {
            //in the short form, bits 7 through 1 encode the number of octets
            //used to denote the value, and bit 8 is always zero.  If bit 8
            //is zero, then it is possible to simply cast the inital length
            //octet to an int.
            length = initialLengthOctet;
        } else if ((initialLengthOctet & 0x7f) == 0) {
            // A length octet of 0x80 on its own marks indefinite length, stored as -1.
            length = -1;
        } else {
            // In long form, the low 7 bits give the count of following big-endian length octets.
            // For example, 0x82 0x01 0x00 gives 256.
            int octetsSpent = (initialLengthOctet & 0x7f);
            byte[] buffer = new byte[octetsSpent];
            BerUtil.readFully(buffer, in);
            temp.write(buffer);
            BigInteger _bigLength = new BigInteger(1, buffer);
            length = _bigLength.longValue();
        }
        encoded = temp.toByteArray() ;
    }

    /**
     * Simple constructor.
     *
     * @param tag the tag.
     * @param form   the form.
     * @param length the length
     */
    public Asn1Object(Asn1Tag tag,  TagClass form, long length) {
        this.tag = tag;
        this.form = form;
        // Indefinite length (-1) cannot be built through this constructor, only decoded.
        Asn1Assert.assertTrue(length >= 0);
        this.length = length;
    }

    //========== ENCODING METHODS ==========

    /**
     * Encodes this object to the provided stream.
     * @param out the output stream to encode to.
     * @throws IOException if writing this object to the stream cannot be
     * completed.
     */
    public void encodeTo(OutputStream out) throws IOException {
        out.write(encode());
    }

    /**
     * Returns the encoded header of this object.
     * @return a copy of the encoded header.
     */
    public byte[] encode() {
        // The cached bytes are returned as a copy, so callers cannot alter the cache.
        if (encoded != null) {
            return BerUtil.copy(encoded);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte firstOctet = (byte) 0;

        /*
         * write the class of tag being identified
         */
        firstOctet |= (tag.getTagClass().getValue() << 6);
        if (form.equals(TagClass.CONSTRUCTED)) {
            firstOctet |= 0x20;
        }
        //save 5 bits (0-30) to denote most tag numbers
        if (tag.getNumber() <= 0x1eL) {
            firstOctet |= (tag.getNumber() & 0x1fl);
            out.write(firstOctet);
        } else {
            //mark the tag number as being too big to encode into 5 bits
            firstOctet |= 0x1f;
            out.write(firstOctet);
            BigInteger _number = BigInteger.valueOf(tag.getNumber());
            // Write the tag number in base 128, high-order septets first,
            // with the continuation bit set on all but the last octet.
            for (int i = (_number.bitLength() + 6) / 7 - 1; i > 0; --i) {
                //append the next 7 bits
                out.write((byte) ((tag.getNumber() >>> (7 * i))) & 0x7f | 0x80);
            }
            out.write((byte) tag.getNumber() & 0x7f);
        }
        if (length == -1) {
            // indefinite length
            out.write(0x80);
        } else if (length <= 127) {
            out.write((byte) length);
        } else {
            // Lengths of 128 and above use long form: a count octet with the high bit set, then
            // the minimal big-endian bytes. For example, 300 gives 0x82 0x01 0x2C.
            byte[] temp = toMinimalBytes(BigInteger.valueOf(length));
            out.write((byte) temp.length | 0x80);
            out.write(temp, 0, temp.length);
        }

        encoded = out.toByteArray();
        return BerUtil.copy(encoded);
    }

    /**
     * Minimal unsigned big-endian bytes of a non-negative value. Zero gives one 0x00 byte.
     */
    public static byte[] toMinimalBytes(BigInteger n) {
        Asn1Assert.assertTrue(n.compareTo(BigInteger.valueOf(0)) != -1);
        int bitLength = n.bitLength();
        int numBytes = (bitLength == 0) ? 1 : (bitLength + 7) / 8;
        byte[] b = n.toByteArray();
        //sign extension can add an additional byte, and if it happens,
        //we need to get rid of it.
        if (numBytes == b.length) {
            return b;
        } else {
            // toByteArray adds a leading zero only when the top bit is set, so there can be at
            // most one extra byte.
            Asn1Assert.assertTrue(numBytes == b.length - 1);
            Asn1Assert.assertTrue(b[0] == 0);
            byte[] temp = new byte[numBytes];
            System.arraycopy(b, 1, temp, 0, numBytes);
            return temp;
        }
    }

    //========== CHECK METHODS ==========

    public void checkTagAndForm(Asn1Tag _tag, TagClass _form) throws DecodingException {
        checkTag(_tag);
        if (getForm() != _form)  {
            throw new DecodingException("Incorrect form: expected [" + _form +
                    "], found [" + getForm());
        }
    }

    public void checkTag(Asn1Tag _tag) throws DecodingException {
        if (!_tag.equals(getTag()) ) {
            throw new DecodingException("Incorrect tag: expected [" + _tag +
                    "], found [" + getTag() + "]");
        }
    }

    public boolean isEndOfContents() {
        return tag.equals(Asn1Tag.ZERO);
    }

    //========== OBJECT METHODS ==========

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (length ^ (length >>> 32));
        result = prime * result + form.hashCode();
        result = prime * result + tag.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof Asn1Object)) {
            return false;
        }
        Asn1Object that= (Asn1Object) obj;
        if(this.length != that.length) {
            return false;
        }
        if(!this.form.equals(that.form)) {
            return false;
        }
        if (!this.tag.equals(that.tag)) {
            return false;
        }
        return true;
    }
}
