/*
 * Reads ASN.1 BIT STRING encodings from streams and offers static helpers for multi-precision and
 * curve code. decodeWithTag handles a primitive body, whose first byte counts unused trailing
 * bits. It also handles an indefinite-length constructed form, whose segments are decoded one by
 * one and concatenated. The remaining helpers convert between big-endian byte arrays and int-word
 * arrays, reduce or mask values against a curve order, zero arrays and reverse byte order. They
 * keep no state, so callers may use them in any order.
 */
package com.melrinia.security.file.iit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class BitStringCodec implements TypeReader {
    public BitStringCodec() {
    }

    public static byte[] modReduce(final byte[] value, final CurveOrder modulus) {
        // Both arrays are read as unsigned big-endian numbers. Reduction happens only when the
        // modulus is strictly smaller; otherwise a copy of the input is returned. A reduced result
        // comes from BigInteger.toByteArray, so its length can differ from the input and may start
        // with a zero sign byte.
        final BigInteger operand    = new BigInteger(1, value);
        final BigInteger modulusInt = new BigInteger(1, modulus.getOrderBytes());

        byte[] remainder = value.clone();
        if (modulusInt.compareTo(operand) < 0) {
            remainder = operand.mod(modulusInt).toByteArray();
        }

        return remainder;
    }

    /**
     * Keeps only the bits of the value that lie below the bit length of the curve bytes.
     */
    public static byte[] clearHighBits(final byte[] value, final BinaryCurve curve) {
        final byte[] clear;
        int hiBits;

        clear = value.clone();
        final byte[] curveBytes = curve.getOrder();
        hiBits = 0;
        // Finds the first nonzero byte of the order. hiBits becomes the order's bit length: 8 per
        // following byte plus the bit length of that lead byte, where a negative lead byte (0x80
        // to 0xFF) counts 8.
        for (int index = 0, iLimit = curveBytes.length;
             index < iLimit;
             index += 1) {
            if (curveBytes[index] != 0) {
                byte leadByte = curveBytes[index];
                hiBits  = curveBytes.length - index - 1;
                hiBits <<= 3;
                if (leadByte >= 8) {
                    if (leadByte >= 32) {
                        if (leadByte >= 64) {
                            hiBits += 7;
                        } else {
                            hiBits += 6;
                        }
                    } else {
                        if (leadByte >= 16) {
                            hiBits += 5;
                        } else {
                            hiBits += 4;
                        }
                    }
                } else {
                    if (leadByte >= 2) {
                        if (leadByte >= 4) {
                            hiBits += 3;
                        } else {
                            hiBits += 2;
                        }
                    } else {
                        if (leadByte > 0) {
                            hiBits += 1;
                        } else {
                            if (leadByte < 0) {
                                hiBits += 8;
                            }
                        }
                    }
                }
                break;
            }
        }
        // The value keeps one bit fewer than the order's bit length. Example: order {0x01, 0x23}
        // has bit length 9, so hiBits ends at 8. On a 3-byte value, bytes = 3 - 1 - 1 = 1 and mask
        // = 0, so bytes 0 and 1 are zeroed and only the last 8 bits survive.
        hiBits -= 1;

        int bytes;
        int mask;
        // If the value is too short to hold that many bits, or the order is empty or all zero
        // (hiBits -1 shifts to a huge positive count), bytes is negative and the copy comes back
        // unmasked.
        if ((bytes = clear.length - (hiBits >>> 3) - 1) >= 0) {
            mask = (1 << (hiBits & 0x7)) - 1;
            clear[bytes] &= mask;
            for (int index = 0; index < bytes; index += 1) {
                clear[index] = 0;
            }
        }

        return clear;
    }

    @Override
    public boolean accepts(TypeTag tag) {
        return BitString.defaultTag.equals(tag);
    }

    @Override
    public Encodable decode(InputStream stream) throws IOException {
        return decodeWithTag(BitString.defaultTag, stream);
    }

    @Override
    public Encodable decodeWithTag(TypeTag tag, InputStream stream) throws IOException {
        try {
            final Asn1Reader header;
            (header = new Asn1Reader(stream)).expectTag(tag);
            // Length -1 marks the indefinite-length constructed form, whose segments end at an
            // end-of-contents marker.
            if (header.length() == -1) {
                final ByteArrayOutputStream joined;

                joined   = new ByteArrayOutputStream();

                BitStringCodec decoder;
                decoder = new BitStringCodec();

                Asn1Reader segment;
                // nLast holds the unused-bit count of the segment just read. Only the final
                // segment may have a nonzero count, so a nonzero count followed by another segment
                // is rejected. The final count becomes the result's count.
                int nLast = 0;
                do {
                    if ((segment = Asn1Reader.readHeader(stream)).isEndOfContents()) {
                        break;
                    }

                    if (nLast != 0) {
                        throw new DecodingException("Element of constructed BIT "
                                + "STRING has nonzero unused bits, but is not"
                                + "\nthe last element of the construction.");
                    }

                    final BitString frag;
                    frag = (BitString) decoder.decode(stream);
                    nLast = frag.getUnusedBits();
                    // Segment bytes are appended in stream order.
                    joined  . write(frag.getBytes());
                } while (!segment.isEndOfContents());

                new Asn1Reader(stream);

                return new BitString(joined.toByteArray(), nLast);
            }

            int unusedBits;
            // The first content byte is the unused-bit count; end of stream here means the body is
            // missing.
            if ((unusedBits = stream.read()) == -1) {
                throw new DecodingException.UnexpectedEndException();
            }
            if ((unusedBits < 0) || (unusedBits > 7)) {
                throw new DecodingException("Unused bits not in range [0,7]");
            }

            // The declared length includes that count byte, so length 5 leaves 4 data bytes;
            // length 0 gives -1 and is rejected.
            final long bodyLength = header.length() - 1;
            if ((bodyLength < 0) || (bodyLength > Integer.MAX_VALUE)) {
                throw new DecodingException("Invalid BIT STRING length");
            }

            // Reads at most 8192 bytes per call and caps the initial buffer at the same size, so a
            // large declared length allocates nothing up front. A short stream fails at the first
            // -1 read.
            final ByteArrayOutputStream bodyStream =
                    new ByteArrayOutputStream((int) Math.min(bodyLength, 8192L));
            final byte[] chunk = new byte[8192];
            long remaining = bodyLength;
            while (remaining > 0) {
                final int count = stream.read(chunk, 0, (int) Math.min(remaining, (long) chunk.length));
                if (count == -1) {
                    throw new DecodingException.UnexpectedEndException();
                }
                bodyStream.write(chunk, 0, count);
                remaining -= count;
            }
            final byte[] body = bodyStream.toByteArray();

            return new BitString(body, unusedBits);
        } catch (final DecodingException e) {
            // Wraps the failure with the type name as context. sneakyThrow throws it itself; the
            // outer throw only satisfies the compiler.
            throw sneakyThrow(new DecodingException(e, "ASN1BitString"));
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // Type erasure makes this cast unchecked, so the checked exception passes through
        // unchanged and callers need not declare it.
        throw (T) thrown;
    }

    public static int readIntLE(final byte[] buffer, int offset) {
        // Little-endian: {0x01, 0x02, 0x03, 0x04} gives 0x04030201. The top byte is not masked,
        // but the shift by 24 drops its sign extension. Four bytes must exist from offset.
        return (buffer[offset++] & 0xFF)
                | ((buffer[offset++] & 0xFF) << 8
                | ((buffer[offset++] & 0xFF) << 16
                | (buffer[offset] << 24)));
    }

    public static void copyRightAligned(final int[] source, final int[] target) {
        final int aOff;
        // Right-aligns source in target and zeroes the leading words. target must be at least as
        // long as source, or the negative offset makes arraycopy throw.
        System.arraycopy(source, 0, target,
                (aOff = target.length - source.length), source.length);
        for (int index = 0; index < aOff; index += 1) {
            target[index] = 0;
        }
    }

    public static int[] copyInts(final int[] source) {
        final int[] copy;
        System.arraycopy(source, 0, copy = new int[source.length], 0, source.length);
        return copy;
    }

    public static byte[] copyBytes(final byte[] source) {
        final byte[] copy;
        System.arraycopy(source, 0, copy = new byte[source.length], 0, source.length);
        return copy;
    }

    public static byte[] padLeft(final byte[] value, final int length) {
        int nStart;
        // Skips leading zero bytes, then copies the rest to the right end of a new array. Example:
        // value {0,0,5,6} with length 3 gives offset (3-4)+2 = 1 and result {0,5,6}. More
        // significant bytes than length makes arraycopy throw.
        for (nStart = 0; nStart < value.length && value[nStart] == 0; nStart += 1);

        final byte[] copy = new byte[length];
        System.arraycopy(value, nStart, copy, (copy.length - value.length) + nStart, value.length - nStart);
        return copy;
    }

    public static byte[] intsToBytes(final int[] inInts, final int outLength) {
        final byte[] output = new byte[outLength];
        packInts(inInts, output);
        return output;
    }

    public static void packInts(final int[] inInts, final byte[] output) {
        int nInts;
        int mInts;
        // Word 0 is the most significant. This loop writes whole words while a word other than
        // index 0 remains and four bytes are free. The next loop writes the bytes of the word at
        // mInts until the output fills, and the last loop zero-fills the rest. Example: ints {0x1,
        // 0x02030405} into 6 bytes gives {0,1,2,3,4,5}. inInts must be non-empty whenever output
        // is.
        for (nInts = output.length - 1, mInts = inInts.length - 1;
             mInts > 0 && nInts >= 3; ) {
            final int word = inInts[mInts--];
            output[nInts--] = (byte) word;
            output[nInts--] = (byte) (word >>> 8);
            output[nInts--] = (byte) (word >>> 16);
            output[nInts--] = (byte) (word >> 24);
        }
        for (int nInt = 0; nInts >= 0 && nInt < 32; nInt += 8) {
            output[nInts--] = (byte) (inInts[mInts] >>> nInt);
        }
        for (; nInts >= 0; nInts -= 1) {
            output[nInts] = 0;
        }
    }

    public static int[] toIntArray(final byte[] data, final int outLen) {
        int nStart;
        int bytes;
        // Counts leading zero bytes. The word count is the significant bytes rounded up to whole
        // words, never below outLen. Example: {0,0,1,2,3,4,5} with outLen 1 has 5 significant
        // bytes and yields 2 words.
        for (nStart = 0, bytes = data.length; nStart < bytes && data[nStart] == 0; nStart += 1);

        int words;
        if ((words = (bytes - nStart + 3) >>> 2) < outLen) {
            words = outLen;
        }
        final int[] ints;
        unpackInts(data, ints = new int[words]);
        return ints;
    }

    public static void unpackInts(final byte[] inBytes, final int[] output) {
        int mInts;
        int nBytes;
        // Fills words from the end, four big-endian bytes each, while more than four bytes remain.
        // The one to four bytes left go into the next word down, after the words before it are
        // zeroed. Example: {1,2,3,4,5} into 2 words gives {0x1, 0x02030405}. If output runs out
        // first, the leading bytes are dropped.
        for (mInts = output.length - 1, nBytes = inBytes.length - 1;
             nBytes >= 4 && mInts >= 0; nBytes -= 4) {
            output[mInts--] = inBytes[nBytes] & 0xFF
                    | ((inBytes[nBytes - 1] & 0xFF) << 8
                    | ((inBytes[nBytes - 2] & 0xFF) << 16
                    | ((inBytes[nBytes - 3] & 0xFF) << 24)));
        }
        int nBits;
        if (mInts >= 0) {
            for (nBits = 0; nBits <= mInts; nBits += 1) {
                output[nBits] = 0;
            }
            nBits = 0;
            while (nBytes >= 0) {
                output[mInts] |= (inBytes[nBytes--] & 0xFF) << nBits;
                nBits += 8;
            }
        }
    }

    public static int significantLength(final int[] inInts) {
        int nFirst;
        int nLast;

        // Stops at the last element, so an all-zero array counts 1 and an empty array counts 0;
        // {0,0,7} gives 1.
        for (nFirst = 0, nLast = inInts.length - 1;
             nFirst < nLast && inInts[nFirst] == 0; nFirst += 1);
        return nLast + 1 - nFirst;
    }

    public static int significantLength(final byte[] inBytes) {
        int nFirst;
        int nLast;

        // Same counting rule as the int version, applied to bytes.
        for (nFirst = 0, nLast = inBytes.length - 1;
             nFirst < nLast && inBytes[nFirst] == 0; nFirst += 1);
        return nLast + 1 - nFirst;
    }

    public static void clearLongs(final long[] data) {
        // A null array is ignored rather than rejected.
        if (data != null) {
            for (int index = data.length - 1; index >= 0; index -= 1) {
                data[index] = 0;
            }
        }
    }

    public static void clearInts(final int[] data) {
        if (data != null) {
            for (int index = data.length - 1; index >= 0; index -= 1) {
                data[index] = 0;
            }
        }
    }

    public static void clearBytes(final byte[] data) {
        if (data != null) {
            for (int index = data.length - 1; index >= 0; index -= 1) {
                data[index] = 0;
            }
        }
    }

    public static byte[] reverse(final byte[] value) {
        byte[] copy;

        copy = new byte[value.length];
        // Returns a new array; SignedContainer uses it to flip key bytes for the little-endian
        // OID.
        for (int index = 0; index < value.length; index += 1) {
            copy[copy.length - index - 1] = value[index];
        }

        return copy;
    }
}
