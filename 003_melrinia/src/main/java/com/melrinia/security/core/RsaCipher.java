/*
 * Collects the input for one block and runs it through an RSA engine in one call. init must come
 * first: it checks the mode and arguments, sets up the engine, and builds a Montgomery field over
 * the key's words. update appends bytes, and doFinal drains the buffer into processCore. For
 * DomainParameters256 keys that carry cached words, processCore masks the block with a random
 * value before the engine sees it.
 */
package com.melrinia.security.core;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

public final class RsaCipher {
    public static final int ENCRYPT_MODE = 0;
    public static final int DECRYPT_MODE = 1;
    private final RsaEngine engine;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private FieldElement key;
    private MontgomeryField modEngine;
    private SecureRandom random;
    /**
     * Set only after every argument passes and the engine is configured; update, doFinal and
     * processCore throw until it is set.
     */
    private boolean initialized = false;

    public RsaCipher() {
        this.engine = new RsaEngine();
    }

    public void init(int mode, FieldElement key, SecureRandom random) {
        // The mode is compared against the literal values of ENCRYPT_MODE and DECRYPT_MODE.
        if (mode != 0 && mode != 1) {
            throw new IllegalArgumentException("invalid mode specified");
        } else if (key == null) {
            throw new IllegalArgumentException("invalid key");
        } else if (random == null) {
            throw new IllegalArgumentException("invalid random source");
        } else {
            this.engine.init(mode, key);
            this.key = key;
            this.random = random;
            this.modEngine = new MontgomeryField(key.getWords());
            this.initialized = true;
        }
    }

    byte[] processCore(byte[] data, int from, int length) {
        if (!this.initialized) {
            throw new IllegalStateException("cipher was not initialized");
        } else {
            int wordLength = this.key.getPaddedLength();
            int[] encoded = this.engine.convertInputRange(data, from, length);
            int[] result = new int[wordLength];
            if (!(this.key instanceof DomainParameters256)) {
                result = this.engine.processBlock(encoded);
            } else {
                DomainParameters256 key = (DomainParameters256)this.key;
                int[] cache = key.getCachedWords();
                if (cache != null) {
                    // blind the input with a random factor and remove it from the result
                    int[] modulus = key.getWords();
                    MultiPrecisionMath math = this.modEngine.getNatOps();
                    int[] r = new int[wordLength];
                    int[] rm1 = new int[wordLength];
                    int[] s = new int[wordLength];
                    // Draws r below modulus minus one and computes s = r^cache mod the modulus. It
                    // multiplies s into the input and runs the engine on that product, then
                    // multiplies the engine output by the inverse of r.
                    math.subtractInto(modulus, math.getOneVec(), rm1);
                    math.randomBelow(this.random, rm1, r);
                    this.modEngine.modPow(r, cache, s);
                    this.modEngine.multiplyAndReduce(s, encoded, s);
                    int[] sigma_s = this.engine.processBlock(s);
                    this.modEngine.modInverse(r, r);
                    this.modEngine.multiplyAndReduce(r, sigma_s, result);
                } else {
                    result = this.engine.processBlock(encoded);
                }
            }

            return this.engine.convertOutput(result);
        }
    }

    public int getInputBlockSize() {
        return this.engine.getInputBlockSize();
    }

    int getOutputBlockSize() {
        return this.engine.getOutputBlockSize();
    }

    public void update(byte[] data, int e, int l) {
        if (!this.initialized) {
            throw new IllegalStateException("cipher was not initialized");
        } else {
            this.buffer.write(data, e, l);
            // The bytes are written before this check, so an oversized write stays buffered after
            // the exception; the buffer may hold up to one byte more than the input block size.
            if (this.buffer.size() > this.getInputBlockSize() + 1) {
                throw new ArrayIndexOutOfBoundsException("too much data for RSA block");
            }
        }
    }

    public byte[] doFinal() {
        if (!this.initialized) {
            throw new IllegalStateException("cipher was not initialized");
        } else {
            byte[] data = this.buffer.toByteArray();
            // The buffer is reset before processing, so it starts empty for the next block even if
            // processCore throws.
            this.buffer.reset();
            return this.processCore(data, 0, data.length);
        }
    }
}
