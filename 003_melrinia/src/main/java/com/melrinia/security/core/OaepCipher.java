/*
 * Encrypts and decrypts one RSA block with randomized, hash-based padding, using a digest chosen
 * by a type number. The constructor hashes empty input once. The length of that hash, hLen, fixes
 * the seed size, the label area and an overhead of 2 * hLen + 1 bytes. init must precede update
 * and doFinal. update buffers up to getInputBlockSize bytes, and doFinal passes them to
 * encodeBlock or decodeBlock and empties the buffer. Both directions build their masks with
 * generateMask, which shares the single digest object.
 */
package com.melrinia.security.core;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

public final class OaepCipher {
    /**
     * Type numbers handed to TypedDigest; the no-argument constructor uses 0.
     */
    public static final int DIGEST_TYPE_0 = 0;
    public static final int DIGEST_TYPE_1 = 1;
    public static final int DIGEST_TYPE_2 = 2;
    public static final int DIGEST_TYPE_3 = 3;
    public static final int DIGEST_TYPE_4 = 4;
    public static final int DIGEST_TYPE_5 = 5;
    public static final int DIGEST_TYPE_6 = 6;

    public static final int ENCRYPT = 0;
    public static final int DECRYPT = 1;

    private HashDigest digest;
    private byte[] labelHash;
    private RsaCipher2 engine;
    private int mode;
    /**
     * Used only by encodeBlock, to draw a fresh hLen-byte seed for each block.
     */
    private SecureRandom random;
    private ByteArrayOutputStream buffer;
    private boolean initialised;


    public OaepCipher() {
        this(0);
    }

    public OaepCipher(int type) {
        buffer = new ByteArrayOutputStream();
        initialised = false;

        if (type >= 0 || type <= 6) {
            this.digest = new TypedDigest(type);
        } else {
            throw new IllegalArgumentException("invalid type digest");
        }
        // hash of the empty encoding parameters
        digest.reset();
        digest.update(new byte[0], 0, 0);
        labelHash = digest.digest();
        engine = new RsaCipher2();
    }

    /**
     * No argument checks are done here; mode decides the direction in doFinal and in
     * getInputBlockSize.
     */
    public final void init(int mode, FieldElement keyValue, SecureRandom random) {
        engine.init(mode, keyValue, random);
        this.random = random;
        initialised = true;
        this.mode = mode;
    }

    public final void update(byte[] in, int inOff, int len) {
        if (!initialised) throw new IllegalStateException("cipher was not initialized");
        buffer.write(in, inOff, len);
        // Throws as soon as the buffered total exceeds getInputBlockSize.
        if (buffer.size() > getInputBlockSize())
            throw new ArrayIndexOutOfBoundsException("too much data for RSA block");
    }

    public final byte[] doFinal() {
        if (!initialised) throw new IllegalStateException("cipher was not initialized");
        byte[] in = buffer.toByteArray();
        buffer.reset();
        if (mode == ENCRYPT)
            return encodeBlock(in, 0, in.length);
        else
            return decodeBlock(in, 0, in.length);
    }

    public final int getInputBlockSize() {
        int baseBlockSize = engine.getInputBlockSize();
        // Encryption reserves 2 * hLen + 1 bytes for the seed, the label hash and the sentinel; a
        // base size of 127 with a 20-byte hash leaves 86 message bytes.
        if (mode == ENCRYPT)
            return baseBlockSize - 1 - 2 * labelHash.length;
        else
            return baseBlockSize;
    }

    private byte[] encodeBlock(byte[] in, int inOff, int inLen) {
        // block comes out at the raw input block size, laid out as seed, label hash, zero padding,
        // a 0x01 sentinel, then the message at the right end.
        byte[] block = new byte[getInputBlockSize() + 1 + 2 * labelHash.length];
        //
        // copy in the message
        //
        System.arraycopy(in, inOff, block, block.length - inLen, inLen);

        //
        // add sentinel
        //
        block[block.length - inLen - 1] = 0x01;

        //
        // as the block is already zeroed - there's no need to add PS (the >= 0 pad of 0)
        //

        //
        // add the hash of the encoding params.
        //
        System.arraycopy(labelHash, 0, block, labelHash.length, labelHash.length);

        //
        // generate the seed.
        //
        byte[] seed = new byte[labelHash.length];
        random.nextBytes(seed);

        //
        // mask the message block.
        //
        byte[] mask = generateMask(seed, 0, seed.length, block.length - labelHash.length);

        // Masks everything after the seed area with a mask derived from the seed. This must happen
        // before the seed mask below, which is derived from the already masked data.
        for (int i = labelHash.length; i != block.length; i++) {
            block[i] ^= mask[i - labelHash.length];
        }

        //
        // add in the seed
        //
        System.arraycopy(seed, 0, block, 0, labelHash.length);

        //
        // mask the seed
        //
        mask = generateMask(block, labelHash.length, block.length - labelHash.length, labelHash.length);

        // Masks the seed with a mask taken from the masked data, so decoding can recover the seed
        // first and then the data.
        for (int i = 0; i != labelHash.length; i++) {
            block[i] ^= mask[i];
        }

        return engine.processBytes(block, 0, block.length);
    }

    private byte[] decodeBlock(byte[] in, int inOff, int inLen) {
        byte[] block = engine.processBytes(in, inOff, inLen);
        if (block.length < engine.getOutputBlockSize()) {
            byte[] tmp = new byte[engine.getOutputBlockSize()];
            System.arraycopy(block, 0, tmp, tmp.length - block.length, block.length);
            block = tmp;
        }
        //
        // as we may have zeros in our leading bytes for the block we produced
        // on encryption, we need to make sure our decrypted block comes back
        // the same size.
        //
        if (block.length < 2 * labelHash.length + 1) {
            // Needs room for the seed, the label hash and at least the sentinel; shorter blocks
            // are rejected before any unmasking.
            throw new IllegalStateException("data too short");
        }

        //
        // unmask the seed.
        //
        byte[] mask = generateMask(block, labelHash.length, block.length - labelHash.length, labelHash.length);

        // Unmasking runs in the reverse order of encoding: the seed mask comes from the
        // still-masked data, then the recovered seed unmasks the data.
        for (int i = 0; i != labelHash.length; i++) {
            block[i] ^= mask[i];
        }

        //
        // unmask the message block.
        //
        mask = generateMask(block, 0, labelHash.length, block.length - labelHash.length);

        for (int i = labelHash.length; i != block.length; i++) {
            block[i] ^= mask[i - labelHash.length];
        }

        //
        // check the hash of the encoding params.
        //
        boolean wrongData = false;
        // Compares every byte of the label hash without stopping early and collects any mismatch
        // in wrongData.
        for (int i = 0; i != labelHash.length; i++) {
            wrongData |= labelHash[i] != block[labelHash.length + i];
        }

        //
        // find the data block
        //
        int start;
        // Skips the zero padding after the label hash; start stops at the first nonzero byte, or
        // at block.length if there is none.
        for (start = 2 * labelHash.length; start != block.length; start++) {
            if (block[start] != 0) {
                break;
            }
        }

        // Rejects a wrong label hash, padding with no nonzero byte, a first nonzero byte in the
        // last position, and a first nonzero byte other than 0x01. The || stops before
        // block[start] is read when start reached block.length.
        if (wrongData | start >= block.length - 1 || block[start] != 1) {
            throw new IllegalStateException("data wrong");
        }

        // Steps past the sentinel; everything after it is the message.
        start++;

        //
        // extract the data block
        //
        byte[] output = new byte[block.length - start];

        System.arraycopy(block, start, output, 0, output.length);

        return output;
    }

    /**
     * Builds length bytes as hash(in || counter) for counter 0, 1, 2 and so on, with the counter
     * written as 4 big-endian bytes and the last hash cut short. With length 107 and a 20-byte
     * hash, counters 0 to 4 give 100 bytes and counter 5 supplies the last 7.
     */
    private byte[] generateMask(byte[] in, int inOff, int inLen, int length) {
        byte[] out = new byte[length];
        byte[] counter = new byte[4];
        int count = 0;
        int hlen = labelHash.length;


        digest.reset();

        for (; count < (length / hlen); count++) {
            Utils.intToBigEndian(count, counter, 0);

            digest.update(in, inOff, inLen);
            digest.update(counter, 0, counter.length);
            byte[] hash = digest.digest();
            System.arraycopy(hash, 0, out, count * hash.length, hash.length);

        }

        // Runs only when length is not a multiple of hLen, and copies just the bytes still
        // missing.
        if (count * hlen < length) {
            Utils.intToBigEndian(count, counter, 0);

            digest.update(in, inOff, inLen);
            digest.update(counter, 0, counter.length);
            byte[] hash = digest.digest();
            System.arraycopy(hash, 0, out, count * hash.length, length - count * hash.length);
        }

        return out;
    }
}
