/*
 * Static helpers serve three jobs. encode and encodeWith turn an Encodable into a byte array by
 * letting it write itself to an in-memory stream, and assertTrue and fail raise AssertionFailure.
 * buildKeyBlob packs key parameters into a fixed 480-byte block, using wordCount for sizes in
 * 4-byte words, computeDivisor for a 64-byte value derived from a square root, and leftPad to
 * right-align numbers in fixed fields.
 */
package com.melrinia.security.token.melrinia.ibank2key10;

import com.melrinia.security.token.Utils;
import com.melrinia.security.token.author.securetoken318.Codec;
import com.melrinia.security.token.author.securetoken318.Encodable;
import com.melrinia.security.token.author.securetoken318.Tag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * DerEncoder class.
 * <br>
 * DerEncoder class incorporates implementation of Codec interface.
 *
 * @see Codec
 */
public class DerEncoder implements Codec {

    /**
     * Rounds a bit count up to whole bytes and then to whole 4-byte words; 257 bits gives 264/8 =
     * 33 bytes and 36/4 = 9 words, and 1024 bits gives 128 bytes and 32 words.
     */
    private static int wordCount(int keySize) {
        return (((keySize + Byte.SIZE - 1) / Byte.SIZE) + 3) / 4;
    }

    /**
     * Skips leading zero bytes, such as the sign byte BigInteger.toByteArray adds, and
     * right-aligns the rest in a zero-filled array of the given size; {0x00,0x80,0x01} padded to 4
     * gives {0,0,0x80,0x01}. A magnitude longer than size throws RuntimeException.
     */
    private static byte[] leftPad(byte[] b, int size) {
        byte[] out = new byte[size];
        int pos = 0;
        while ((b[pos] == 0) && (pos < b.length)) {
            pos++;
        }
        if ((b.length - pos) > size) {
            throw new RuntimeException("to big number");
        }
        System.arraycopy(b, pos, out, size - (b.length - pos), b.length - pos);
        return out;
    }

    /**
     * Finds r, the integer square root of S = 2^keySize, by Newton's method, then returns (S + 2r
     * + 1) divided by module read as an unsigned big-endian number, left-padded to 64 bytes.
     */
    private static byte[] computeDivisor(byte[] module, int keySize) {
        BigInteger r = BigInteger.ONE;
        BigInteger r1 = BigInteger.ONE;
        r1 = r1.shiftLeft(keySize);
        BigInteger S = r1;
        r = r.shiftLeft(keySize);
        r = r.shiftRight(((r.bitLength() + 1) / 2));
        BigInteger previous;
        BigInteger one = new BigInteger("1");
        // Newton iteration for the integer square root of S
        for (;;) {
            previous = r;
            r = (r.add(S.divide(r))).shiftRight(1);
            if (r.compareTo(previous) == 0) {
                break;
            }
            // Newton steps can settle into alternating between two neighbours around sqrt(S); both
            // branches detect that and keep the smaller one. For keySize 4: S = 16, start 2, then
            // 5, 4, 4 again, so r = 4 and the numerator is 16 + 8 + 1 = 25.
            if (r.compareTo(previous) < 0) {
                if ((previous.subtract(r).compareTo(one) == 0) &&
                        (r.multiply(r).compareTo(S) < 0) &&
                        (previous.multiply(previous).compareTo(S) > 0)) {
                    break;
                }
            } else if ((r.subtract(previous).compareTo(one) == 0) &&
                    (previous.multiply(previous).compareTo(S) < 0) &&
                    (r.multiply(r).compareTo(S) > 0)) {
                r = previous;
                break;
            }
        }
        r1 = r1.add(r.add(r));
        r1 = r1.add(BigInteger.ONE);
        BigInteger r2p = new BigInteger(1, module);
        r1 = r1.divide(r2p);
        return leftPad(r1.toByteArray(), 64);
    }

    /**
     * Layout: five 4-byte key-length slots (unused ones stay zero), then word count, exponent,
     * 64-byte modulus field, 64-byte prime field, 128-byte reciprocal, 64-byte divisor, 64-byte dp
     * and dq fields and the bit count; every number is byte-reversed with Utils.swapByteOrder
     * before copying.
     */
    protected static byte[] buildKeyBlob(KeyParams keyParams) {
        byte[] res = new byte[480];
        byte[] reciprocal;
        int[] keyLengths = keyParams.getKeyLengths();
        byte[] e = Utils.getBytesFromInt(keyParams.getExponent());
        byte[] n = keyParams.getModulus();
        byte[] p = keyParams.getPrime();
        byte[] q = keyParams.getPrime();
        int size = wordCount(keyLengths[0]);
        BigInteger invq = new BigInteger(1, new byte[]{(byte) (0x01)});
        // The reciprocal is 2^(words*64) divided by the prime; a 1024-bit key gives 2^2048 /
        // prime.
        invq = invq.shiftLeft(size * 64);
        reciprocal = invq.divide(new BigInteger(1, q)).toByteArray();
        reciprocal = leftPad(reciprocal, 128);
        byte[] divisor = computeDivisor(keyParams.getPrime(), keyLengths[0]);
        byte[] dp = keyParams.getPrimeExponentP();
        byte[] dq = keyParams.getPrimeExponentQ();
        byte[] byteWc = Utils.getBytesFromInt(wordCount(keyLengths[0]));
        byte[] bitCount = Utils.getBytesFromInt((keyLengths[0] <= 257) ? 6 : 5);
        int pos = 0;
        for (int i = 0; i < 5; i++) {
            if (i < keyLengths.length) {
                byte[] b = Utils.getBytesFromInt(keyLengths[i]);
                Utils.swapByteOrder(b, 0, b.length);
                System.arraycopy(b, 0, res, pos, b.length);
            }
            // The offset advances by 4 for each of the five slots whether or not a length was
            // written, so the word count always starts at offset 20.
            pos += Integer.SIZE / Byte.SIZE;
        }
        Utils.swapByteOrder(byteWc, 0, byteWc.length);
        Utils.swapByteOrder(e, 0, e.length);
        Utils.swapByteOrder(n, 0, n.length);
        Utils.swapByteOrder(p, 0, p.length);
        Utils.swapByteOrder(reciprocal, 0, reciprocal.length);
        Utils.swapByteOrder(divisor, 0, divisor.length);
        Utils.swapByteOrder(dp, 0, dp.length);
        Utils.swapByteOrder(dq, 0, dq.length);
        Utils.swapByteOrder(bitCount, 0, bitCount.length);

        System.arraycopy(byteWc, 0, res, pos, byteWc.length);
        pos += byteWc.length;
        System.arraycopy(e, 0, res, pos, e.length);
        pos += e.length;
        System.arraycopy(n, 0, res, pos, n.length);
        pos += 64;
        System.arraycopy(p, 0, res, pos, p.length);
        pos += 64;
        System.arraycopy(reciprocal, 0, res, pos, reciprocal.length);
        pos += reciprocal.length;
        System.arraycopy(divisor, 0, res, pos, divisor.length);
        pos += 64;
        System.arraycopy(dp, 0, res, pos, dp.length);
        pos += 64;
        System.arraycopy(dq, 0, res, pos, dq.length);
        pos += 64;
        System.arraycopy(bitCount, 0, res, pos, byteWc.length);
        return res;
    }

    public static byte[] encode(Encodable object) {
        return encodeWith(object.getTag(), object);
    }

    /**
     * An IOException is turned into AssertionFailure; fail always throws, so the null return only
     * satisfies the compiler.
     */
    public static byte[] encodeWith(Tag tag, Encodable object) {
        try {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            object.encode(tag, s);
            return s.toByteArray();
        } catch (IOException e) {
            fail("Encoding to byte array gave IOException");
            return null;
        }
    }

    public static byte[] copyOf(byte[] source) {
        byte[] target = new byte[source.length];
        System.arraycopy(source, 0, target, 0, source.length);
        return target;
    }

    /**
     * Asserts a boolean condition.
     * Throws AssertionFailure if condition is not true
     *
     * @param cond condition
     */
    public static void assertTrue(boolean cond) {
        if (!cond) {
            throw new AssertionFailure("assertion failure!");
        }
    }

    /**
     * Reports an assertion failure
     *
     * @param s message to be included (may be null)
     */
    public static void fail(String s) {
        throw new AssertionFailure("should not be reached: " + s);
    }
}
