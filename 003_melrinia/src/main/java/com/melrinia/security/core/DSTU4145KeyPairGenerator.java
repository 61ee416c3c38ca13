/*
 * Searches for two large probable primes, then raises a random value to a power modulo the second,
 * and returns all three in a GfPrecomputedElement. A hash-driven random seed first yields a
 * candidate in publicInts. Only once that candidate passes isProbablePrime does an inner loop
 * build candidates for keyInts from hashes of the incremented seed. It accepts one whose bit
 * length equals strength and which also tests prime. computePublicPoint then fills tmpInts, and
 * the digest, natMath and the result arrays live in fields.
 */
package com.melrinia.security.core;

import java.security.SecureRandom;

public class DSTU4145KeyPairGenerator
{
    private SecureRandom random;
    private HashDigest digest;
    private boolean isLargeStrength;
    private MultiPrecisionMath natMath;
    private int strength;
    private int wordCount;
    private int qBits;
    private int[] keyInts;
    private int[] publicInts;
    private int[] tmpInts;

    public DSTU4145KeyPairGenerator(int paramBits, SecureRandom randomSource)
    {
        // Accepts 512 to 3072 in steps of 64. For example, 2048 selects SHA256Digest with qBits
        // 256 and 64 words, while 1024 selects Sha1Digest with qBits 160 and 32 words.
        if (paramBits < 512 || paramBits > 3072 || paramBits % 64 != 0) {
            throw new IllegalArgumentException("strength must be from 512 - 3072 and a multiple of 64");
        }

        strength = paramBits;
        random = randomSource;
        if (paramBits > 1024) {
            digest = new SHA256Digest();
            qBits = 256;
            isLargeStrength = true;
        }
        else {
            digest = new Sha1Digest();
            qBits = 160;
            isLargeStrength = false;
        }

        // Digests built on BlockDigest reject update until reset has set their initialized flag.
        digest.reset();
        wordCount = paramBits/32;
        natMath = new MultiPrecisionMath(wordCount);
        keyInts = new int[wordCount];
        publicInts = new int[wordCount];
        tmpInts = new int[wordCount];
    }

    public GfPrecomputedElement generateKeyPair()
    {
        if (isLargeStrength)
        {
            // v is the digest width in bits. With strength 2048 and a 32-byte digest, i_max is 7
            // and i_max1 is 255, so eight hash blocks are combined below.
            int v = digest.getDigestSize() << 3;
            byte[] t = new byte[qBits / 8];
            int i_max = (strength - 1) / v;
            int i_max1 = (strength - 1) % v;
            byte[] mdArr = new byte[digest.getDigestSize()];
            int[] remainder = new int[wordCount];
            int[] halfDoubleQ = new int[wordCount / 2];
            MultiPrecisionMath halfMath = new MultiPrecisionMath(wordCount / 2);

            for (;;) {
                random.nextBytes(t);
                digestBytes(t, mdArr);
                int[] hashInts = Utils.fromByteArray(mdArr, strength / 32);
                int[] twoPower = new int[wordCount];
                // q = 2^(N-1) + U + 1 - (U mod 2), where U = hash mod 2^(N-1)
                MultiPrecisionMath.shiftRight(natMath.getOneVec(), qBits - 1, twoPower);
                natMath.divideWords(hashInts, twoPower, null, remainder);
                natMath.divideWords(remainder, natMath.getTwoVec(), null, publicInts);
                natMath.subtractInto(natMath.getOneVec(), publicInts, publicInts);
                natMath.addInto(remainder, publicInts, publicInts);
                natMath.addInto(twoPower, publicInts, publicInts);

                // A failed test draws a fresh random seed; only a probable-prime candidate moves
                // on to the search that follows.
                if (MultiPrecisionMath.isProbablePrime(publicInts)) {
                    // The counter starts from a copy of the seed t and is incremented before every
                    // hash. It keeps advancing across tries instead of restarting, so no hash
                    // input repeats.
                    byte[] counterSeed = Utils.copy(t);
                    int maxTries = 4 * strength;
                    for (int k = 0; k < maxTries; k++) {
                        int[] sum = Utils.copy(natMath.getZeroVec());
                        int[] lowMask = new int[wordCount / 2];
                        int[] halfResult = new int[wordCount / 2];
                        int i = 0;
                        int l = 0;
                        while (i <= i_max) {
                            incrementBytes(counterSeed);
                            digestBytes(counterSeed, mdArr);
                            int[] part = Utils.fromByteArray(mdArr, wordCount);
                            if (i == i_max) {
                                // Keep only the low i_max1 bits of the last block
                                MultiPrecisionMath.shiftRight(halfMath.getOneVec(), i_max1, lowMask);
                                halfMath.divideWords(part, lowMask, null, halfResult);
                                System.arraycopy(halfResult, 0, part, wordCount / 2, halfResult.length);
                            }
                            MultiPrecisionMath.shiftRight(part, l, part);
                            natMath.addInto(sum, part, sum);
                            i++;
                            l += v;
                        }
                        int[] x = new int[wordCount];
                        MultiPrecisionMath.shiftRight(natMath.getOneVec(), strength - 1, twoPower);
                        natMath.addInto(sum, twoPower, x);
                        int[] c = new int[wordCount];
                        int[] doubleQ = new int[wordCount];
                        MultiPrecisionMath.shiftRight(publicInts, 1, doubleQ);
                        System.arraycopy(doubleQ, wordCount / 2, halfDoubleQ, 0, halfDoubleQ.length);
                        halfMath.divideWords(x, halfDoubleQ, null, halfResult);
                        System.arraycopy(halfResult, 0, c, wordCount / 2, halfResult.length);
                        // p = X - (c - 1), where c = X mod 2q
                        natMath.subtractInto(c, natMath.getOneVec(), keyInts);
                        natMath.subtractInto(x, keyInts, keyInts);
                        // Both the exact bit length and primality must hold; otherwise the next
                        // try continues from the advanced counter.
                        if (MultiPrecisionMath.bitLength(keyInts) == strength && MultiPrecisionMath.isProbablePrime(keyInts)) {
                            computePublicPoint();
                            return new GfPrecomputedElement(keyInts, publicInts, tmpInts);
                        }
                    }
                }
            }
        }

        // The 20-byte buffers are sized to the 160-bit qBits of this branch. J starts at zero and
        // is incremented and rehashed in place on every outer pass.
        byte[] t = new byte[20];
        byte[] H = new byte[20];
        byte[] J = new byte[20];
        byte[] E = new byte[20];
        // For strength 1024, s_max is 6 and t1 holds 128 bytes. Six hashes fill bytes 8 to 127,
        // going from the end backwards. The final hash supplies its last 8 bytes, taken from
        // offset 12, for bytes 0 to 7.
        int s_max = (strength - 1) / 160;
        byte[] t1 = new byte[strength / 8];
        int[] remainder = new int[wordCount];

        for (;;) {
            random.nextBytes(t);
            digestBytes(t, H);
            incrementBytes(J);
            digestBytes(J, J);
            for (int k = 0; k != E.length; k++) {
                E[k] = (byte)(H[k] ^ J[k]);
            }
            // Setting the top bit and the lowest bit makes the 160-bit candidate full length and
            // odd before the primality test.
            E[0] |= (byte) 0x80;
            E[19] |= 1;
            publicInts = Utils.fromByteArray(E, wordCount);

            if (MultiPrecisionMath.isProbablePrime(publicInts)) {
                byte[] offsetSeed = Utils.copy(t);
                incrementBytes(offsetSeed);
                for (int k = 0; k < 4096; k++) {
                    for (int i = 0; i < s_max; i++) {
                        incrementBytes(offsetSeed);
                        digestBytes(offsetSeed, H);
                        System.arraycopy(H, 0, t1, t1.length - (i + 1) * H.length, H.length);
                    }
                    incrementBytes(offsetSeed);
                    digestBytes(offsetSeed, H);
                    System.arraycopy(H, H.length - (t1.length - s_max * H.length), t1, 0, t1.length - s_max * H.length);
                    // Forcing the top bit keeps x at exactly strength bits before the reduction
                    // that follows.
                    t1[0] |= (byte) 0x80;
                    int[] x = Utils.fromByteArray(t1, wordCount);
                    int[] doubleQ = new int[wordCount];
                    MultiPrecisionMath.shiftRight(publicInts, 1, doubleQ);
                    // p = X - (X mod 2q - 1)
                    natMath.divideWords(x, doubleQ, null, remainder);
                    natMath.subtractInto(remainder, natMath.getOneVec(), remainder);
                    natMath.subtractInto(x, remainder, keyInts);
                    if (MultiPrecisionMath.bitLength(keyInts) == strength && MultiPrecisionMath.isProbablePrime(keyInts)) {
                        computePublicPoint();
                        return new GfPrecomputedElement(keyInts, publicInts, tmpInts);
                    }
                }
            }
        }
    }

    /**
     * Fills tmpInts with a modular power modulo keyInts. The exponent is keyInts - 1 divided by
     * the half of publicInts copied from word halfLength onward, and the base is drawn below
     * keyInts - 2.
     */
    private void computePublicPoint()
    {
        int[] firstInts = new int[wordCount];
        int[] thirdInts = new int[wordCount];
        int[] secondInts = new int[wordCount];
        int halfLength = wordCount / 2;
        int[] halfInts = new int[halfLength];

        MultiPrecisionMath halfMath = new MultiPrecisionMath(halfLength);
        MontgomeryField modpow = new MontgomeryField(keyInts);
        // exponent = (p - 1) / q
        natMath.subtractInto(keyInts, natMath.getOneVec(), firstInts);
        System.arraycopy(publicInts, halfLength, halfInts, 0, halfInts.length);
        halfMath.divideWords(firstInts, halfInts, firstInts, null);
        natMath.subtractInto(keyInts, natMath.getTwoVec(), thirdInts);

        // Results of bit length 0 or 1, the values 0 and 1, are rejected and a new base is drawn.
        do {
            natMath.randomBelow(random, thirdInts, secondInts);
            modpow.modPow(secondInts, firstInts, tmpInts);
        } while (MultiPrecisionMath.bitLength(tmpInts) <= 1);
    }

    /**
     * Runs update then doFinal on the shared digest. inBytes and outBytes may be one array, as
     * with J, because update finishes before output is written.
     */
    private void digestBytes(byte[] inBytes, byte[] outBytes)
    {
        digest.update(inBytes, 0, inBytes.length);
        digest.doFinal(outBytes, 0);
    }

    /**
     * Big-endian increment with carry: {0x00, 0xFF} becomes {0x01, 0x00}, and an all-0xFF array
     * wraps to all zeros.
     */
    private static void incrementBytes(byte[] n)
    {
        for (int i = n.length-1; i >= 0; --i) {
            ++n[i];
            if (n[i] != 0) {
                break;
            }
        }
    }
}
