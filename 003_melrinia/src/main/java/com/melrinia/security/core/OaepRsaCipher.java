/*
 * Pads a buffered message with OAEP and MGF1 and passes it to an RsaCipher engine, or runs a block
 * through the engine and then strips and checks that padding. init fixes the direction through
 * blockType, update only collects bytes, and doFinal drains the buffer into encodeBlock for type
 * zero or decodeBlock otherwise. The hash of empty input, computed once in the constructor, serves
 * as the label hash, and its length serves as the hash size hLen in every size calculation. One
 * digest object is shared by the constructor and mgf1, so mgf1 resets it before use.
 */
package com.melrinia.security.core;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * RSA cipher with optimal asymmetric encryption padding (OAEP) and MGF1 mask generation.
 */
public final class OaepRsaCipher {

    /*
     * Digest type identifiers accepted by the constructor.
     */
    public static final int DIGEST_TYPE_0 = 0;

    public static final int DIGEST_TYPE_1 = 1;

    public static final int DIGEST_TYPE_2 = 2;

    public static final int DIGEST_TYPE_3 = 3;

    public static final int DIGEST_TYPE_4 = 4;

    public static final int DIGEST_TYPE_5 = 5;

    public static final int DIGEST_TYPE_6 = 6;

    /**
     *
     * For the {@link #init} method - cipher for encryption
     */
    public static final int BLOCK_TYPE_ZERO = 0;

    /**
     *  For the {@link #init} method - cipher for decryption
     */
    public static final int BLOCK_TYPE_ONE = 1;

    private final HashDigest digest;
    private final byte[] emptyHash;
    private final RsaCipher engine;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private SecureRandom random;
    private boolean initialized = false;
    private int blockType;

    public OaepRsaCipher() {
        this(DIGEST_TYPE_0);
    }

    /**
     * Creates instance of class.
     * @param digestType Hash algorithm type. For available types
     * see constants <code>DIGEST_TYPE_<em>N</em></code>.
     */
    public OaepRsaCipher(int digestType) {
        if (digestType < DIGEST_TYPE_0 && digestType > DIGEST_TYPE_6)
            throw new IllegalArgumentException("invalid type digest");
        // Hashing zero bytes gives the label hash; its length is used as hLen in all the block
        // size formulas below.
        digest = new TypedDigest(digestType);
        digest.reset();
        digest.update(new byte[0], 0, 0);
        emptyHash = digest.digest();
        engine = new RsaCipher();
    }
    /**
     * keyType is also stored as blockType, so the same value picks the engine's mode and whether
     * doFinal encodes or decodes; update and doFinal throw until this has run.
     */
    public void init(int keyType, FieldElement key, SecureRandom rand) {
        engine.init(keyType, key, rand);
        random = rand;
        initialized = true;
        blockType = keyType;
    }
    public void update(byte[] in, int inOff, int len) {
        if (!initialized) {
            throw new IllegalStateException("cipher was not initialized");
        }

        // Input is only buffered here; nothing reaches the engine until doFinal.
        buffer.write(in, inOff, len);
        if (buffer.size() > getInputBlockSize())
            throw new ArrayIndexOutOfBoundsException("too much data for RSA block");
    }
    public byte[] doFinal() {
        if (!initialized) {
            throw new IllegalStateException("cipher was not initialized");
        }
        // The buffer is reset before processing, so a failed decode still leaves the instance
        // ready for a new message.
        byte[] res = buffer.toByteArray();
        buffer.reset();
        return processBlock(res, 0, res.length);
    }

    /**
     * For encryption the payload gives up room for the seed, the label hash and the 0x01 marker:
     * an engine input size of 255 with hLen 32 leaves 255 - 1 - 64 = 190 bytes.
     */
    public int getInputBlockSize() {
        int size=engine.getInputBlockSize();
        if(blockType==BLOCK_TYPE_ZERO)
            return size - 1 - 2 * emptyHash.length;
        else return size;
    }

    /**
     * For decryption the engine output is the padded block, so the longest message that can be
     * recovered is that size less 1 + 2·hLen.
     */
    int getOutputBlockSize() {
        int size=engine.getOutputBlockSize();
        if(blockType==BLOCK_TYPE_ZERO)
            return size;
        else
            return size - 1 - 2 * emptyHash.length;
    }

    private byte[] processBlock(byte[] data, int off, int len)  {
        if(blockType == BLOCK_TYPE_ZERO)
            return encodeBlock(data, off, len);
        else
            return decodeBlock(data, off, len);

    }
    private byte[] encodeBlock(byte[] in, int inOff, int inLen) {
        // The block length works out to the engine's input block size, laid out as seed (hLen
        // bytes), label hash (hLen bytes), zero fill, 0x01, then the message right-aligned.
        byte[] block = new byte[getInputBlockSize() + 1 + 2 * emptyHash.length];

        // Handle message block
        System.arraycopy(in, inOff, block, block.length - inLen, inLen);

        // Add corresponding padding
        block[block.length - inLen - 1] = 0x01;
        // The label hash goes at offset hLen, right after the slot that the masked seed fills
        // later.
        System.arraycopy(emptyHash, 0, block, emptyHash.length, emptyHash.length);

        // Generate random seed
        byte[] seed = new byte[emptyHash.length];
        random.nextBytes(seed);

        // Apply mask generator
        byte[] mask = mgf1(seed, 0, seed.length, block.length - emptyHash.length);
        // Everything after the seed slot is masked with MGF1 of the seed; the seed slot is then
        // filled and masked with MGF1 of that masked data, and decodeBlock undoes these steps in
        // reverse order.
        for (int i = emptyHash.length; i != block.length; i++) {
            block[i] ^= mask[i - emptyHash.length];
        }
        System.arraycopy(seed, 0, block, 0, emptyHash.length);
        mask = mgf1(block, emptyHash.length, block.length - emptyHash.length, emptyHash.length);
        for (int i = 0; i != emptyHash.length; i++) {
            block[i] ^= mask[i];
        }

        // Perform RSA operation
        return engine.processCore(block, 0, block.length);
    }

    private byte[] decodeBlock(byte[] in, int inOff, int inLen) {
        byte[] block = engine.processCore(in, inOff, inLen);
        // The engine output can lose leading zero bytes, so it is left-padded back to the full
        // output size before the fixed offsets below are used.
        if (block.length < engine.getOutputBlockSize()) {
            byte[] tmp = new byte[engine.getOutputBlockSize()];
            System.arraycopy(block, 0, tmp, tmp.length - block.length, block.length);
            block = tmp;
        }
        // Check if message is too short
        if (block.length < 2 * emptyHash.length + 1) {
            throw new IllegalStateException("data too short");
        }

        // Apply mask generator
        byte[] mask = mgf1(block, emptyHash.length, block.length - emptyHash.length, emptyHash.length);
        // The seed is unmasked first, because the mask for the data part is derived from the seed.
        for (int i = 0; i != emptyHash.length; i++) {
            block[i] ^= mask[i];
        }
        mask = mgf1(block, 0, emptyHash.length, block.length - emptyHash.length);
        for (int i = emptyHash.length; i != block.length; i++) {
            block[i] ^= mask[i - emptyHash.length];
        }

        // Compare label hash
        int hashDiff = 0;
        // Differences are ORed together instead of returning at the first mismatch, so the label
        // check and the marker check are decided together below.
        for (int i = 0; i != emptyHash.length; i++) {
            hashDiff |= emptyHash[i] ^ block[emptyHash.length + i];
        }

        // Find message start
        int start = block.length;
        // Every byte after the label hash is scanned without breaking, and the non-short-circuit &
        // keeps start at the first non-zero index; start stays at block.length when all of these
        // bytes are zero.
        for (int index = 2 * emptyHash.length; index != block.length; index++) {
            if (block[index] != 0 & start == block.length) {
                start = index;
            }
        }
        // Fails when there is no non-zero byte, when the marker is the last byte so no message
        // follows, or when the first non-zero byte is not 0x01; Math.min keeps the index in range
        // when start equals block.length.
        boolean startWrong = (start >= (block.length - 1))
                | (block[Math.min(start, block.length - 1)] != 0x01);
        if ((hashDiff != 0) | startWrong) {
            // The decoded block is zeroed before throwing so the rejected plaintext is not left in
            // the array.
            Arrays.fill(block, (byte) 0);
            throw new IllegalStateException("data wrong");
        }

        // Extract message and return
        byte[] message = new byte[block.length - ++start];
        System.arraycopy(block, start, message, 0, message.length);
        return message;
    }

    /**
     * Produces mask for message encryption.
     */
    private byte[] mgf1(byte[] seed, int off, int length, int len) {
        // Builds len bytes from hash(seed slice || 4-byte big-endian counter) for counters 0, 1,
        // and so on. For example, len 223 with hLen 32 takes six full 32-byte hashes (192 bytes),
        // and the seventh hash, with counter 6, supplies only its first 31 bytes.
        byte[] mask = new byte[len];
        byte[] block = new byte[4];
        int iterations = 0;
        int outOff = 0;
        int hLen = emptyHash.length;
        digest.reset();

        // Generate required count of bytes
        while (iterations < len / hLen) {

            // Encode current block index and calculate hash
            Utils.intToBigEndian(iterations, block, 0);
            digest.update(seed, off, length);
            digest.update(block, 0, block.length);
            byte[] tmp = digest.digest();

            // Add generated bytes to mask
            System.arraycopy(tmp, 0, mask, outOff, tmp.length);
            iterations++;
            outOff += tmp.length;
        }

        // Generate rest of bytes (if any)
        if (iterations * hLen < len) {

            // Encode current block index and calculate hash
            Utils.intToBigEndian(iterations, block, 0);
            digest.update(seed, off, length);
            digest.update(block, 0, block.length);
            byte[] tmp = digest.digest();

            // Add generated bytes to mask
            System.arraycopy(tmp, 0, mask, outOff, mask.length - iterations * hLen);
        }

        // Return result
        return mask;
    }

}
