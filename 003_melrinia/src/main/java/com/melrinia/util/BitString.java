package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.BitSet;

/**
 * <p>
 * Class which implements ASN.1 {@code BIT STRING} type.
 * </p>
 * <p>
 * The {@code BitString} type is used for bit sequences of any length. It is represented as an array of bytes
 * and number of unused bits in the last byte.
 * </p>
 * <p>
 * <strong>IMPORTANT NOTES.</strong> During encoding of this type, the number of unused bits in the last byte is
 * stored in the first octet of primitive encoding of bit string. In particular, if the number of bits is zero,
 * primitive encoding of bit string contains only one octet, number of unused bits which is always 0.
 * </p>
 * <p>
 * This implementation always uses the primitive encoding.
 * </p>
 * <p>
 * This implementation supports the constructor from a bytes array with the number of unused bits, and the constructor
 * from {@link BitSet} object. Once the instance of this class is created, individual bits can be set or read, and the
 * bit sequence can be translated into a byte array.
 * </p>
 * <p>
 * <b>Trimming</b> is the operation of deleting trailing zeros from the bit string before encoding. Trimming is not
 * performed by default. User should explicitly invoke {@link #setTrimmed(boolean)} method to enable trimming. Trimming
 * can also be disabled by the same method.
 * </p>
 */
public class BitString extends EncodableBase
{

    /** Identifier octets for ASN.1 {@code BIT STRING} type. */
    public static final Asn1Tag TAG    = new Asn1Tag(Asn1Tag.UNIVERSAL, 3L);
    /** Encoding form for ASN.1 {@code BIT STRING} type. */
    public static final TagClass         encoding = TagClass.PRIMITIVE;
    public static final Decoder2   DECODER  = new DefaultDecoder2();

    /**
     * Bits of this bit string, grouped in bytes.
     */
    private final byte[] bits;

    /**
     * Number of unused bits in the last octet of encoding.
     */
    private final int    unusedBits;

    /**
     * Whether or not trailing zeroes should be trimmed before encoding.
     */
    private boolean      trimmed;

    @Override
    public boolean equals(Object obj)
    {
        // Returns false for null, since null is never an instance; no other class can equal a
        // BitString.
        if (obj instanceof BitString == false)
        {
            return false;
        }

        BitString otherString = (BitString)obj;
        // The trimmed flag takes part in equality, so two strings with the same bits differ if
        // only one trims. Stale bits in the unused positions also make strings differ until encode
        // clears them.
        return (unusedBits == otherString.unusedBits) && (trimmed == otherString.trimmed) &&
            Arrays.equals(bits, otherString.bits);
    }

    /**
     * Constructs a new instance of {@code BitString}.
     * 
     * @param bytes bytes array containing the {@code BIT STRING} value; this array is copied during the construction
     * @param unusedBits number of unused bits
     * @throws NumberFormatException if {@code unusedBits} is not in range [0 .. 7], or {@code bytes}
     * is empty but {@code unusedBits} is not zero
     */
    public BitString(byte[] bytes, int unusedBits)
    {
        // The unused count must fit in the first content octet as a value from 0 to 7.
        if ((unusedBits < 0) || (unusedBits > 7))
        {
            throw new NumberFormatException();
        }

        // An empty string has no last octet to pad, so its unused count can only be zero.
        if ((bytes.length == 0) && (unusedBits != 0))
        {
            throw new NumberFormatException();
        }

        // The caller's array is copied, so later changes to it do not reach this instance.
        this.bits = BerUtil.copy(bytes);
        this.unusedBits = unusedBits;
    }

    /**
     * Constructs a new instance of {@code BitString}. Behavior of {@code BitString} after being created from a
     * {@code BitSet} is equivalent to behavior after being created from a bytes array representation of this bit
     * sequence. Trailing zeros are not trimmed by default.
     * 
     * @param set the {@code BitSet} to use for constructing this {@code BitString}; the referred object is not directly
     * stored in this class but all the bits of it are copied into the resulting {@code BitString}
     * @param length length of the final bit string; length in the range [0 .. {@link BitSet#size()}] spawns the first
     * {@code length} bits from {@code set}
     * @throws NumberFormatException if length is out of range
     */
    public BitString(BitSet set, int length)
    {
        // BitSet.size() is the allocated capacity, not the logical length, so the upper bound
        // allows bits beyond the highest set bit.
        if ((length < 0) || (length > set.size()))
        {
            throw new NumberFormatException();
        }

        // Rounds the byte count up, e.g. length 13 gives 2 bytes and 16 - 13 = 3 unused bits.
        this.bits = new byte[(length + 7) / 8];
        this.unusedBits = (bits.length * 8) - length;

        Asn1Assert.assertTrue((unusedBits >= 0) && (unusedBits <= 7));

        for (int index = 0; index < length; index++)
        {
            if (set.get(index))
            {
                // Bit 0 is the most significant bit of the first byte, e.g. index 9 sets 0x40 in
                // bits[1].
                this.bits[index / 8] |= (byte)(0x80 >>> (index % 8));
            }
        }
    }

    /**
     * Returns {@code true} if this {@code BitString} is trimmed before encoding.
     * 
     * @return {@code true} if trimming is enabled and {@code false} otherwise
     */
    public boolean isTrimmed()
    {
        return trimmed;
    }

    /**
     * Enables or disables trimming.
     * 
     * @param toggle value which determines whether or not trimming should be enabled
     */
    public void setTrimmed(boolean toggle)
    {
        trimmed = toggle;
    }

    /**
     * Returns a new byte array representation of this bit string. Note that {@link #isTrimmed()} has no effect on the
     * array returned.
     * 
     * @return a new byte array of this bit string
     */
    public byte[] getBytes()
    {
        return BerUtil.copy(bits);
    }
    
    /**
     * Returns a new byte array of this bit string with its content shifted right by the number of unused bits.
     * 
     * @return byte[] with the bits of this BIT STRING aligned to the end of the array
     */
    public byte[] getShiftedBytes()
    {
        byte[] sig = getBytes();
        
        int i;
        // Mask clears the sign bits brought in by the arithmetic shift of a negative byte, e.g.
        // unusedBits 3 gives 0x1F.
        byte mask = (byte)(0xFF>>unusedBits);
        
        //loop through bytes, starting with last
        //for all bytes except last, carry the low bits of nth byte into n+1 by shifting << for 8-unusedBits,
        //then moving current to the right by the number of unused bits
        for (i = sig.length - 1; i >= 0 ; i--)
        {
            // The last byte has no following byte to carry into, so it is only shifted.
            if (i != sig.length-1)
            {
                // sig[i + 1] is already shifted here, so the carried low bits land in its freed
                // high positions. With unusedBits 0 the shift is 8, which an int keeps but the
                // byte store drops, so nothing is carried.
                sig[i + 1] |= (sig[i] << (8-unusedBits));
            }
            sig[i] = (byte)(((sig[i])>>unusedBits)&mask);
        }
        
        return sig;
    }
    
    /**
     * Returns the equivalent {@code BitSet} representation of this bit string.
     * 
     * @return a new {@code BitSet} representation of this bit string
     */
    public BitSet toBitSet()
    {
        BitSet set = new BitSet();
        // Logical length excludes the padding bits, so they never show up in the set.
        int length = (bits.length * 8) - unusedBits;
        for (int index = 0; index < length; index++)
        {
            if ((bits[index / 8] & (0x80 >>> (index % 8))) == 0)
            {
                set.clear(index);
            }
            else
            {
                set.set(index);
            }
        }

        return set;
    }

    /**
     * Returns a newly allocated boolean array containing this bit string.
     * 
     * @return a boolean array of this bit string. {@code A[i]} is set to {@code true} if the {@code i+1}st bit of this
     * string is set, to {@code false} otherwise
     */
    public boolean[] toBooleanArray()
    {
        // Array length is the logical bit count, e.g. 2 bytes with 3 unused bits give 13 entries.
        boolean[] array = new boolean[(bits.length * 8) - unusedBits];
        for (int index = 0; index < array.length; index++)
        {
            if ((bits[index / 8] & (0x80 >>> (index % 8))) != 0)
            {
                array[index] = true;
            }
        }

        return array;
    }

    /**
     * Sets the bit at the specified index to the specified value.
     * 
     * @param index index of the bit to set. Must be non-negative
     * @param value value to set the bit to. If {@code true}, the bit should be set to 1, otherwise it should be set to
     * 0
     */
    public void setBit(int index, boolean value)
    {
        // No bounds check against the logical length: an index in the padding bits is accepted,
        // and one past the array throws ArrayIndexOutOfBoundsException.
        byte bit = (byte)(0x80 >>> (index % 8));
        if (value)
        {
            bits[index / 8] |= bit;
        }
        else
        {
            // bit ^ 0xFF inverts the mask so only the chosen bit is cleared.
            bits[index / 8] &= (byte)(bit ^ 0xFF);
        }
    }

    /**
     * Gets bit from a position of a bit string.
     * 
     * @param index positive index of a requested bit
     * @return {@code true} if the specified bit is set and {@code false} otherwise
     */
    public boolean getBit(int index)
    {
        // Like setBit, padding indexes are readable; only indexes past the array throw.
        return (bits[index / 8] & (0x80 >>> (index % 8))) != 0;
    }

    /**
     * Method returns the number of unused padding bits in the last octect of the bit string. The number is
     * stored within <strong>BitString</strong> object as an integer between 0 and 7 inclusively.
     * 
     * @return the number of unused bits in the last octet of encoding
     */
    public int getPadBits()
    {
        return unusedBits;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Asn1Tag getTag()
    {
        return TAG;
    }

    /**
     * Returns a decoded instance of {@code BitString} from its DER representation in the bytes array.
     * 
     * @param encoding DER encoding of a {@code BIT STRING}
     * @return a decoded {@code BitString}
     * @throws DecodingException if decoding fails
     * @throws NullPointerException if {@code encoding} is {@code null}
     */
    public static BitString decode(byte[] encoding) throws DecodingException
    {
        return ((BitString)BerUtil.decode(DECODER, encoding));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void encode(Asn1Tag tag, OutputStream stream) throws IOException
    {
        int octets;
        int unused;

        //Clear the unused bits of the last octet before encoding
        if (bits.length > 0)
        {
            // Modifies this instance's own array, so padding bits set through setBit are lost for
            // good after the first encode.
            bits[bits.length - 1] &= (0xFF << unusedBits);
        }

        if (trimmed)
        {
            octets = bits.length;
            // Drops trailing all-zero octets; if every octet is zero the content is just the
            // unused-bits octet.
            while ((octets > 0) && (bits[octets - 1] == 0))
            {
                octets--;
            }

            if (octets == 0)
            {
                unused = 0;
            }
            else
            {
                //Calculate the correct value of the number of unused bits
                int index = 0;
                // Counts trailing zero bits of the last kept octet, e.g. 0x28 gives 3 unused bits.
                // The loop always stops below 8 because that octet is nonzero.
                while ((index < 8) && ((bits[octets - 1] & (1 << index)) == 0))
                {
                    index++;
                }

                unused = index;
                Asn1Assert.assertTrue((unused >= 0) && (unused <= 7));
            }
        }
        else
        {
            octets = bits.length;
            unused = unusedBits;
        }

        // Length counts the leading unused-bits octet plus the data octets.
        new Asn1Object(tag, encoding, octets + 1).encodeTo(stream);
        stream.write(unused);
        stream.write(bits, 0, octets);
    }
}
