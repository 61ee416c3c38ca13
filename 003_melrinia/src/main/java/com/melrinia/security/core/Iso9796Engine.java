/*
 * Pads a short message into a single RSA block with a redundancy scheme, and reverses the padding
 * on decryption. Callers must call init before update and doFinal. update only buffers bytes.
 * doFinal hands the whole buffer to encodeBlock or decodeBlock and empties the buffer. Encoding
 * repeats the message across the last z bytes, pairs each byte with a nibble-substituted copy,
 * marks the message start with padBits + 1 and forces the low nibble of the last byte to 6 before
 * the RSA step. Decoding undoes the RSA step, checks those marks and recovers the message and
 * padBits.
 */
package com.melrinia.security.core;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

public final class Iso9796Engine {

    /**
     * Sized in init to half the key's padded word length and used only by decodeBlock for its mod
     * 16 checks.
     */
    private MultiPrecisionMath modularMath;

    /**
     * forwardNibbles is applied to both nibbles of a message byte to build the redundancy byte
     * paired with it. inverseNibbles maps a substituted nibble back and is used when decodeBlock
     * restores the last byte.
     */
    private static byte[] forwardNibbles = {14, 3, 5, 8, 9, 4, 2, 15, 0, 13, 11, 6, 7, 10, 12, 1};
    private static byte[] inverseNibbles = {8, 15, 6, 1, 5, 2, 11, 12, 3, 4, 13, 10, 14, 9, 0, 7};

    public static final int ENCRYPT = 0;
    public static final int DECRYPT = 1;

    private RsaCipher2 rawEngine;        //engine for underlying RSA operations
    private int mode;
    private ByteArrayOutputStream buffer;        //buffered input
    /**
     * Taken from the key words; decodeBlock subtracts the decrypted value from it when that value
     * is not 6 mod 16.
     */
    private int[] modulus;            //RSA modulus
    /**
     * workspace receives the remainder of each division by sixteen. tempBlock holds modulus minus
     * the decrypted value.
     */
    private int[] workspace;
    private int[] tempBlock;
    private boolean initialised;
    private int bitLength;
    /**
     * Count of unused bits in the message's first byte, from 0 to 7. Encoding sends it as padBits
     * + 1, and decodeBlock overwrites it with the value read back from the block.
     */
    private int padBits;

    /**
     * The constants 6 and 16 are each stored in the last word of a digitsLevel-word array, so a
     * remainder mod 16 can be compared against 6 with the multi-precision routines.
     */
    private int[] sixConstant;
    private int[] sixteenConstant;

    public Iso9796Engine() {
        buffer = new ByteArrayOutputStream();
        initialised = false;
        bitLength = 0;
        padBits = 0;
        rawEngine = new RsaCipher2();
    }

    public final void init(int mode, FieldElement keyValue, SecureRandom random) {
        if (mode != ENCRYPT && mode != DECRYPT)
            throw new IllegalArgumentException("invalid mode specified");
        if (keyValue == null)
            throw new IllegalArgumentException("invalid key");
        if (random == null)
            throw new IllegalArgumentException("invalid random source");
        rawEngine.init(mode, keyValue, random);
        modulus = keyValue.getWords();
        bitLength = MultiPrecisionMath.bitLength(modulus);
        this.mode = mode;
        initialised = true;
        // digitsLevel is half the key's padded length. workspace, both constants and modularMath
        // share that size, while tempBlock gets the full padded length for the subtraction result.
        int digitsLevel = keyValue.getPaddedLength() >>> 1;
        workspace = new int[digitsLevel];
        tempBlock = new int[keyValue.getPaddedLength()];
        sixConstant = new int[digitsLevel];
        sixConstant[digitsLevel - 1] = 0x6;
        sixteenConstant = new int[digitsLevel];
        sixteenConstant[digitsLevel - 1] = 0x10;
        modularMath = new MultiPrecisionMath(digitsLevel);
    }

    public final int getInputBlockSize() {
        int baseBlockSize = rawEngine.getInputBlockSize();
        // When encrypting, each message byte takes two bytes of the block, so the limit is half
        // the raw size rounded up; a raw size of 127 gives 64. When decrypting, the whole raw
        // block is accepted.
        if (mode == ENCRYPT)
            return (baseBlockSize + 1) / 2;
        else
            return baseBlockSize;
    }

    public final void setPadBits(int padBits) {
        if (padBits > 7)
            throw new IllegalArgumentException("padBits > 7");
        this.padBits = padBits;
    }

    public final int getPadBits() {
        return padBits;
    }

    public final void update(byte[] in, int inOff, int len) {
        if (!initialised) throw new IllegalStateException("cipher was not initialized");
        buffer.write(in, inOff, len);
        // This allows one byte more than getInputBlockSize and throws as soon as the buffered
        // total passes that.
        if (buffer.size() > getInputBlockSize() + 1)
            throw new ArrayIndexOutOfBoundsException("too much data for RSA block");
    }

    public final byte[] doFinal() {
        if (!initialised) throw new IllegalStateException("cipher was not initialized");
        byte[] in = buffer.toByteArray();
        // The buffer is emptied before processing, so the next message starts from nothing even if
        // encoding or decoding throws.
        buffer.reset();
        if (mode == ENCRYPT)
            return encodeBlock(in, 0, in.length);
        else
            return decodeBlock(in, 0, in.length);
    }

    private byte[] encodeBlock(byte[] in, int inOff, int inLen) {
        // block is bitLength rounded up to whole bytes; bitLength 1024 gives 128 bytes.
        byte[] block = new byte[(bitLength + 7) / 8];

        if (inLen == 0)
            throw new IllegalArgumentException("no data to encode");
        int r = padBits + 1;
        // z is how many message bytes fit the redundancy area; bitLength 1024 gives z = 1037 / 16
        // = 64, so the pairs fill all 128 bytes.
        int z = (bitLength + 13) / 16;

        // Copies the message repeatedly into the last z bytes, right to left, and the final copy
        // keeps only the input's tail. With inLen 20 and z 64, copies start at 108, 88 and 68, and
        // the last four input bytes go to 64..67.
        for (int i = 0; i < z; i += inLen) {
            if (i > z - inLen)
                System.arraycopy(in, inOff + inLen - (z - i), block, block.length - z, z - i);
            else
                System.arraycopy(in, inOff, block, block.length - (i + inLen), inLen);
        }

        // Expands in place. For pair index i, the source byte sits at block.length - z + i / 2,
        // which with block.length 2z is never below i + 1, so each source byte is read before it
        // is overwritten. The even position gets the substituted byte and the odd position the
        // original.
        for (int i = block.length - 2 * z; i != block.length; i += 2) {
            byte val = block[block.length - z + i / 2];

            block[i] = (byte) ((forwardNibbles[(val & 0xff) >>> 4] << 4)
                    | forwardNibbles[val & 0x0f]);
            block[i + 1] = val;
        }

        // This byte is the substituted partner of the first byte of the rightmost message copy.
        // XORing r, which is never zero, into it breaks exactly that pair, and decodeBlock finds
        // the message start from the broken pair.
        block[block.length - 2 * inLen] ^= r;
        // Moves the low nibble of the last byte up and forces the new low nibble to 6, the value
        // decodeBlock tests for.
        block[block.length - 1] = (byte) ((block[block.length - 1] << 4) | 0x06);

        // Keeps the encoded value exactly bitLength - 1 bits long. With bitLength 1023, maxLength
        // is 6, the top byte is masked with 0x3f and bit 0x20 is set.
        int maxLength = (bitLength - 1) % 8;
        int offset = 0;
        if (8 - maxLength != 8) {
            block[0] &= 0xff >>> (8 - maxLength);
            block[0] |= 0x80 >>> (8 - maxLength);
        } else {
            block[0] = 0;
            block[1] |= 0x80;
            offset = 1;
        }
        return rawEngine.processBytes(block, offset, block.length - offset);
    }

    private byte[] decodeBlock(byte[] in, int inOff, int inLen) {
        byte[] block = rawEngine.processBytes(in, inOff, inLen);
        int r = 1;
        int z = (bitLength + 13) / 16;

        // iS is built from the decrypted bytes as inLen / 4 words.
        int[] iS = Utils.fromByteArray(block, inLen / 4);
        int[] val = new int[iS.length];

        // Accepts the decrypted value if it is 6 mod 16, and otherwise tries modulus minus that
        // value. The remainder of the division lands in workspace. If neither form is 6 mod 16,
        // the block is rejected.
        modularMath.divideWords(iS, sixteenConstant, null, workspace);
        if (MultiPrecisionMath.equals(workspace, sixConstant)) {
            Utils.copy(iS, val);
        } else {
            modularMath.subtractInto(modulus, iS, tempBlock);
            modularMath.divideWords(tempBlock, sixteenConstant, null, workspace);
            if (MultiPrecisionMath.equals(workspace, sixConstant)) {
                Utils.copy(tempBlock, val);
            } else
                throw new IllegalStateException("resulting integer iS or (modulus - iS) is not congruent to 6 mod 16");
        }
        block = Utils.toByteArray(val, val.length << 2);

        // Removes one leading zero byte; only the first one is dropped.
        if (block[0] == 0) {
            byte[] tmp = new byte[block.length - 1];
            System.arraycopy(block, 1, tmp, 0, tmp.length);
            block = tmp;
        }
        if ((block[block.length - 1] & 0x0f) != 0x6)
            throw new IllegalStateException("invalid forcing byte in block");

        // Reverses the forcing step. The original low nibble comes back from the high nibble, and
        // the original high nibble is recovered by inverting the substituted high nibble of the
        // partner byte before it.
        block[block.length - 1] = (byte) (
                ((block[block.length - 1] & 0xff) >>> 4)
                        | ((inverseNibbles[(block[block.length - 2] & 0xff) >> 4]) << 4)
        );

        // Rebuilds the first byte from its partner, because encodeBlock masked and set bits in it;
        // without this the top pair would show up as a second boundary.
        block[0] = (byte) ((forwardNibbles[(block[1] & 0xff) >>> 4] << 4) | forwardNibbles[block[1] & 0x0f]
        );

        boolean boundaryFound = false;
        int offset = 0;
        // Walks the pairs from the end. A pair whose first byte is not the substitution of its
        // second byte is the marker, and XORing the two gives r back. A second mismatch throws. If
        // no mismatch is found, offset stays 0 and r stays 1.
        for (int i = block.length - 1; i >= block.length - 2 * z; i -= 2) {
            int val1 = (forwardNibbles[(block[i] & 0xff) >>> 4] << 4)
                    | forwardNibbles[block[i] & 0x0f];
            if (((block[i - 1] ^ val1) & 0xff) != 0) {
                if (boundaryFound)
                    throw new IllegalStateException("invalid tsums in block");
                boundaryFound = true;
                r = (block[i - 1] ^ val1) & 0xff;
                offset = i - 1;
            }
        }

        // Clears the marker byte and keeps every second byte from offset + 1, which are the
        // original message bytes; padBits is then reported as r - 1.
        block[offset] = 0;
        byte[] nblock = new byte[(block.length - offset) / 2];

        for (int i = 0; i < nblock.length; i++) {
            nblock[i] = block[offset + 2 * i + 1];
        }
        padBits = r - 1;
        return nblock;
    }
}
