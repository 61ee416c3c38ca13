/*
 * Holds a 256-bit key as eight little-endian 32-bit words and runs a 32-round Feistel-style
 * transform over pairs of 32-bit halves with it, using lookup tables the caller passes in. A key
 * is loaded by the constructor or loadKey, or zeroed by resetKey and then written word by word
 * through the setters. destroy zeroes the words and clears the initialized flag, after which
 * getKeyBytes and every block method throw IllegalStateException. Each round adds a key word to
 * one half modulo 2^32, splits the sum into four bytes, ORs the four table lookups and XORs the
 * result into the other half. The process methods and the encrypt methods use mirror-image key
 * orders, so with the same tables each full 32-round run undoes the other.
 */
package com.melrinia.security.core;

/**
 * Instances are mutable: loadKey, resetKey, destroy and the setters rewrite the key words in
 * place, and the block methods read those fields afresh on every call.
 */
public final class ContentEncryptionInfo {

    /**
     * keyWordN holds key bytes 4N to 4N+3, least significant byte first; rounds add these words to
     * a half with wrapping int arithmetic.
     */
    private int keyWord0;

    private int keyWord1;

    private int keyWord2;

    private int keyWord3;

    private int keyWord4;

    private int keyWord5;

    private int keyWord6;

    private int keyWord7;

    /**
     * False after the no-argument constructor and after destroy; getKeyBytes and the four block
     * methods check it before touching the key words.
     */
    private boolean initialized;

    /**
     * Throws IllegalArgumentException unless the array is exactly 32 bytes; a null array fails
     * with NullPointerException when its length is read.
     */
    public ContentEncryptionInfo(byte[] key) {
        loadKey(key);
    }

    final void loadKey(byte[] k){
        if(k.length != 32){
            throw new IllegalArgumentException("key must be 32 byte long");
        }

        // This runs only after the length check, so a rejected array leaves the previous key in
        // place; on the accepted path the zeroed words are then overwritten.
        destroy();

        // Bytes are packed least significant first: k[0..3] = 01 02 03 04 gives keyWord0 =
        // 0x04030201. The top byte needs no 0xFF mask because a left shift by 24 discards every
        // sign-extension bit, e.g. (byte)0x80 widens to 0xFFFFFF80 and becomes 0x80000000.
        keyWord0 = k[0] & 0xFF | (k[1] & 0xFF) << 8 | (k[2] & 0xFF) << 16 | (k[3]) << 24;
        keyWord1 = k[4] & 0xFF | (k[5] & 0xFF) << 8 | (k[6] & 0xFF) << 16 | (k[7]) << 24;
        keyWord2 = k[8] & 0xFF | (k[9] & 0xFF) << 8 | (k[10] & 0xFF) << 16 | (k[11]) << 24;
        keyWord3 = k[12] & 0xFF | (k[13] & 0xFF) << 8 | (k[14] & 0xFF) << 16 | (k[15]) << 24;

        // The explicit << 0 has no effect; these four words use the same layout as the first four.
        keyWord4 = (k[16] & 0xFF) << 0 | (k[17] & 0xFF) << 8 | (k[18] & 0xFF) << 16 | (k[19]) << 24;
        keyWord5 = (k[20] & 0xFF) << 0 | (k[21] & 0xFF) << 8 | (k[22] & 0xFF) << 16 | (k[23]) << 24;
        keyWord6 = (k[24] & 0xFF) << 0 | (k[25] & 0xFF) << 8 | (k[26] & 0xFF) << 16 | (k[27]) << 24;
        keyWord7 = (k[28] & 0xFF) << 0 | (k[29] & 0xFF) << 8 | (k[30] & 0xFF) << 16 | (k[31]) << 24;

        // Set only after all eight words are written, so the flag is not raised for a partly
        // loaded key.
        initialized = true;
    }

    /**
     * Leaves every key word zero and initialized false, so the block methods and getKeyBytes throw
     * until loadKey or resetKey runs.
     */
    ContentEncryptionInfo() {
    }

    /**
     * Zeroes all eight words like destroy but marks the instance usable, so the block methods run
     * with whatever the setKeyWord methods write afterwards; until then every word is zero.
     */
    final void resetKey(){
        destroy();

        initialized = true;
    }

    /**
     * Reverses loadKey's packing in the same little-endian order, so after loadKey(k) it returns a
     * new 32-byte array equal to k, owned by the caller.
     */
    public final byte[] getKeyBytes(){
        if(!initialized){
            throw new IllegalStateException("key was deallocated");
        }

        final byte[] dst = new byte[32];
        final int[] src = {keyWord0, keyWord1, keyWord2, keyWord3, keyWord4, keyWord5, keyWord6, keyWord7};

        for(int idx = 0; idx < 8; ++idx){
            dst[4*idx  ] = (byte) (src[idx]);
            dst[4*idx+1] = (byte) (src[idx] >>> 8);
            dst[4*idx+2] = (byte) (src[idx] >>> 16);
            // Arithmetic >> rather than >>> makes no difference here, because the cast to byte
            // keeps only the low 8 bits of the shifted value.
            dst[4*idx+3] = (byte) (src[idx] >> 24);
        }

        Utils.clean(src);

        return dst;
    }

    /**
     * Unlike resetKey, this leaves initialized false, which disables getKeyBytes and all block
     * methods; calling it again has no further effect.
     */
    public final void destroy(){
        keyWord0 = 0;
        keyWord1 = 0;
        keyWord2 = 0;
        keyWord3 = 0;
        keyWord4 = 0;
        keyWord5 = 0;
        keyWord6 = 0;
        keyWord7 = 0;

        initialized = false;
    }

    /**
     * Runs 32 rounds on two independent pairs, (first, second) and (third, fourth), using the same
     * key words for both; the pairs never mix, so each result depends only on its own two input
     * words. Key order is keyWord0 to keyWord7 three times, then keyWord7 down to keyWord0. tables
     * must hold at least four arrays of at least 256 entries, since every index is one byte of a
     * 32-bit sum.
     */
    final void processBlock(final int[][] tables, final Quad in, final Quad out, final boolean decrypt){
        if(!initialized){
            throw new IllegalStateException("key was deallocated");
        }

        int o0, o1, o2, o3;

        // All four input words are read before anything is written to out.
        final int w0 = in.getFirst();
        final int w1 = in.getSecond();
        final int w2 = in.getThird();
        final int w3 = in.getFourth();

        // tables[3] is indexed by the top byte of each sum and tables[0] by the bottom byte.
        final int[] t0 = tables[0];
        final int[] t1 = tables[1];
        final int[] t2 = tables[2];
        final int[] t3 = tables[3];

        // Round 1 adds with int overflow wrapping, e.g. 0xFFFFFFFF + 2 = 0x00000001. The unsigned
        // shift >>> 24 keeps the top-byte index in 0..255 even when the sum is negative.
        final int r0 = w0 + keyWord0;
        final int r2 = w2 + keyWord0;

        // The first output slot starts from the second input word, so the halves trade places
        // before the chain begins. OR merges the four lookups: a sum of 0xA1B2C3D4 reads t3[0xA1],
        // t2[0xB2], t1[0xC3] and t0[0xD4].
        o0 = w1 ^ (t3[r0 >>> 24] | t2[(r0 >>> 16) & 0xFF] | t1[(r0 >>> 8) & 0xFF] | t0[r0 & 0xFF]);
        o2 = w3 ^ (t3[r2 >>> 24] | t2[(r2 >>> 16) & 0xFF] | t1[(r2 >>> 8) & 0xFF] | t0[r2 & 0xFF]);

        // Each round reads the half updated just before it (r1 needs the new o0), so the rounds
        // form a strict chain and cannot be reordered.
        final int r1 = o0 + keyWord1;
        final int r3 = o2 + keyWord1;

        o1 = w0 ^ (t3[r1 >>> 24] | t2[(r1 >>> 16) & 0xFF] | t1[(r1 >>> 8) & 0xFF] | t0[r1 & 0xFF]);
        o3 = w2 ^ (t3[r3 >>> 24] | t2[(r3 >>> 16) & 0xFF] | t1[(r3 >>> 8) & 0xFF] | t0[r3 & 0xFF]);

        final int r4 = o1 + keyWord2;
        final int r6 = o3 + keyWord2;

        o0 ^= t3[r4 >>> 24] | t2[(r4 >>> 16) & 0xFF] | t1[(r4 >>> 8) & 0xFF] | t0[r4 & 0xFF];
        o2 ^= t3[r6 >>> 24] | t2[(r6 >>> 16) & 0xFF] | t1[(r6 >>> 8) & 0xFF] | t0[r6 & 0xFF];

        final int r5 = o0 + keyWord3;
        final int r7 = o2 + keyWord3;

        o1 ^= t3[r5 >>> 24] | t2[(r5 >>> 16) & 0xFF] | t1[(r5 >>> 8) & 0xFF] | t0[r5 & 0xFF];
        o3 ^= t3[r7 >>> 24] | t2[(r7 >>> 16) & 0xFF] | t1[(r7 >>> 8) & 0xFF] | t0[r7 & 0xFF];

        final int r8 = o1 + keyWord4;
        final int r10 = o3 + keyWord4;

        o0 ^= t3[r8 >>> 24] | t2[(r8 >>> 16) & 0xFF] | t1[(r8 >>> 8) & 0xFF] | t0[r8 & 0xFF];
        o2 ^= t3[r10 >>> 24] | t2[(r10 >>> 16) & 0xFF] | t1[(r10 >>> 8) & 0xFF] | t0[r10 & 0xFF];

        final int r9 = o0 + keyWord5;
        final int r11 = o2 + keyWord5;

        o1 ^= t3[r9 >>> 24] | t2[(r9 >>> 16) & 0xFF] | t1[(r9 >>> 8) & 0xFF] | t0[r9 & 0xFF];
        o3 ^= t3[r11 >>> 24] | t2[(r11 >>> 16) & 0xFF] | t1[(r11 >>> 8) & 0xFF] | t0[r11 & 0xFF];

        final int r12 = o1 + keyWord6;
        final int r14 = o3 + keyWord6;

        o0 ^= t3[r12 >>> 24] | t2[(r12 >>> 16) & 0xFF] | t1[(r12 >>> 8) & 0xFF] | t0[r12 & 0xFF];
        o2 ^= t3[r14 >>> 24] | t2[(r14 >>> 16) & 0xFF] | t1[(r14 >>> 8) & 0xFF] | t0[r14 & 0xFF];

        final int r13 = o0 + keyWord7;
        final int r15 = o2 + keyWord7;

        o1 ^= t3[r13 >>> 24] | t2[(r13 >>> 16) & 0xFF] | t1[(r13 >>> 8) & 0xFF] | t0[r13 & 0xFF];
        o3 ^= t3[r15 >>> 24] | t2[(r15 >>> 16) & 0xFF] | t1[(r15 >>> 8) & 0xFF] | t0[r15 & 0xFF];

        // Rounds 9 to 16 restart the key sequence at keyWord0.
        final int r16 = o1 + keyWord0;
        final int r18 = o3 + keyWord0;

        o0 ^= t3[r16 >>> 24] | t2[(r16 >>> 16) & 0xFF] | t1[(r16 >>> 8) & 0xFF] | t0[r16 & 0xFF];
        o2 ^= t3[r18 >>> 24] | t2[(r18 >>> 16) & 0xFF] | t1[(r18 >>> 8) & 0xFF] | t0[r18 & 0xFF];

        final int r17 = o0 + keyWord1;
        final int r19 = o2 + keyWord1;

        o1 ^= t3[r17 >>> 24] | t2[(r17 >>> 16) & 0xFF] | t1[(r17 >>> 8) & 0xFF] | t0[r17 & 0xFF];
        o3 ^= t3[r19 >>> 24] | t2[(r19 >>> 16) & 0xFF] | t1[(r19 >>> 8) & 0xFF] | t0[r19 & 0xFF];

        final int r20 = o1 + keyWord2;
        final int r22 = o3 + keyWord2;

        o0 ^= t3[r20 >>> 24] | t2[(r20 >>> 16) & 0xFF] | t1[(r20 >>> 8) & 0xFF] | t0[r20 & 0xFF];
        o2 ^= t3[r22 >>> 24] | t2[(r22 >>> 16) & 0xFF] | t1[(r22 >>> 8) & 0xFF] | t0[r22 & 0xFF];

        final int r21 = o0 + keyWord3;
        final int r23 = o2 + keyWord3;

        o1 ^= t3[r21 >>> 24] | t2[(r21 >>> 16) & 0xFF] | t1[(r21 >>> 8) & 0xFF] | t0[r21 & 0xFF];
        o3 ^= t3[r23 >>> 24] | t2[(r23 >>> 16) & 0xFF] | t1[(r23 >>> 8) & 0xFF] | t0[r23 & 0xFF];

        final int r24 = o1 + keyWord4;
        final int r26 = o3 + keyWord4;

        o0 ^= t3[r24 >>> 24] | t2[(r24 >>> 16) & 0xFF] | t1[(r24 >>> 8) & 0xFF] | t0[r24 & 0xFF];
        o2 ^= t3[r26 >>> 24] | t2[(r26 >>> 16) & 0xFF] | t1[(r26 >>> 8) & 0xFF] | t0[r26 & 0xFF];

        final int r25 = o0 + keyWord5;
        final int r27 = o2 + keyWord5;

        o1 ^= t3[r25 >>> 24] | t2[(r25 >>> 16) & 0xFF] | t1[(r25 >>> 8) & 0xFF] | t0[r25 & 0xFF];
        o3 ^= t3[r27 >>> 24] | t2[(r27 >>> 16) & 0xFF] | t1[(r27 >>> 8) & 0xFF] | t0[r27 & 0xFF];

        final int r28 = o1 + keyWord6;
        final int r30 = o3 + keyWord6;

        o0 ^= t3[r28 >>> 24] | t2[(r28 >>> 16) & 0xFF] | t1[(r28 >>> 8) & 0xFF] | t0[r28 & 0xFF];
        o2 ^= t3[r30 >>> 24] | t2[(r30 >>> 16) & 0xFF] | t1[(r30 >>> 8) & 0xFF] | t0[r30 & 0xFF];

        final int r29 = o0 + keyWord7;
        final int r31 = o2 + keyWord7;

        o1 ^= t3[r29 >>> 24] | t2[(r29 >>> 16) & 0xFF] | t1[(r29 >>> 8) & 0xFF] | t0[r29 & 0xFF];
        o3 ^= t3[r31 >>> 24] | t2[(r31 >>> 16) & 0xFF] | t1[(r31 >>> 8) & 0xFF] | t0[r31 & 0xFF];

        // Rounds 17 to 24 repeat the same forward order a third time.
        final int r32 = o1 + keyWord0;
        final int r34 = o3 + keyWord0;

        o0 ^= t3[r32 >>> 24] | t2[(r32 >>> 16) & 0xFF] | t1[(r32 >>> 8) & 0xFF] | t0[r32 & 0xFF];
        o2 ^= t3[r34 >>> 24] | t2[(r34 >>> 16) & 0xFF] | t1[(r34 >>> 8) & 0xFF] | t0[r34 & 0xFF];

        final int r33 = o0 + keyWord1;
        final int r35 = o2 + keyWord1;

        o1 ^= t3[r33 >>> 24] | t2[(r33 >>> 16) & 0xFF] | t1[(r33 >>> 8) & 0xFF] | t0[r33 & 0xFF];
        o3 ^= t3[r35 >>> 24] | t2[(r35 >>> 16) & 0xFF] | t1[(r35 >>> 8) & 0xFF] | t0[r35 & 0xFF];

        final int r36 = o1 + keyWord2;
        final int r38 = o3 + keyWord2;

        o0 ^= t3[r36 >>> 24] | t2[(r36 >>> 16) & 0xFF] | t1[(r36 >>> 8) & 0xFF] | t0[r36 & 0xFF];
        o2 ^= t3[r38 >>> 24] | t2[(r38 >>> 16) & 0xFF] | t1[(r38 >>> 8) & 0xFF] | t0[r38 & 0xFF];

        final int r37 = o0 + keyWord3;
        final int r39 = o2 + keyWord3;

        o1 ^= t3[r37 >>> 24] | t2[(r37 >>> 16) & 0xFF] | t1[(r37 >>> 8) & 0xFF] | t0[r37 & 0xFF];
        o3 ^= t3[r39 >>> 24] | t2[(r39 >>> 16) & 0xFF] | t1[(r39 >>> 8) & 0xFF] | t0[r39 & 0xFF];

        final int r40 = o1 + keyWord4;
        final int r42 = o3 + keyWord4;

        o0 ^= t3[r40 >>> 24] | t2[(r40 >>> 16) & 0xFF] | t1[(r40 >>> 8) & 0xFF] | t0[r40 & 0xFF];
        o2 ^= t3[r42 >>> 24] | t2[(r42 >>> 16) & 0xFF] | t1[(r42 >>> 8) & 0xFF] | t0[r42 & 0xFF];

        final int r41 = o0 + keyWord5;
        final int r43 = o2 + keyWord5;

        o1 ^= t3[r41 >>> 24] | t2[(r41 >>> 16) & 0xFF] | t1[(r41 >>> 8) & 0xFF] | t0[r41 & 0xFF];
        o3 ^= t3[r43 >>> 24] | t2[(r43 >>> 16) & 0xFF] | t1[(r43 >>> 8) & 0xFF] | t0[r43 & 0xFF];

        final int r44 = o1 + keyWord6;
        final int r46 = o3 + keyWord6;

        o0 ^= t3[r44 >>> 24] | t2[(r44 >>> 16) & 0xFF] | t1[(r44 >>> 8) & 0xFF] | t0[r44 & 0xFF];
        o2 ^= t3[r46 >>> 24] | t2[(r46 >>> 16) & 0xFF] | t1[(r46 >>> 8) & 0xFF] | t0[r46 & 0xFF];

        final int r45 = o0 + keyWord7;
        final int r47 = o2 + keyWord7;

        o1 ^= t3[r45 >>> 24] | t2[(r45 >>> 16) & 0xFF] | t1[(r45 >>> 8) & 0xFF] | t0[r45 & 0xFF];
        o3 ^= t3[r47 >>> 24] | t2[(r47 >>> 16) & 0xFF] | t1[(r47 >>> 8) & 0xFF] | t0[r47 & 0xFF];

        // Rounds 25 to 32 run the key words backwards from keyWord7. This single reverse pass is
        // what makes the whole order the exact reverse of encryptBlock's.
        final int r48 = o1 + keyWord7;
        final int r50 = o3 + keyWord7;

        o0 ^= t3[r48 >>> 24] | t2[(r48 >>> 16) & 0xFF] | t1[(r48 >>> 8) & 0xFF] | t0[r48 & 0xFF];
        o2 ^= t3[r50 >>> 24] | t2[(r50 >>> 16) & 0xFF] | t1[(r50 >>> 8) & 0xFF] | t0[r50 & 0xFF];

        final int r49 = o0 + keyWord6;
        final int r51 = o2 + keyWord6;

        o1 ^= t3[r49 >>> 24] | t2[(r49 >>> 16) & 0xFF] | t1[(r49 >>> 8) & 0xFF] | t0[r49 & 0xFF];
        o3 ^= t3[r51 >>> 24] | t2[(r51 >>> 16) & 0xFF] | t1[(r51 >>> 8) & 0xFF] | t0[r51 & 0xFF];

        final int r52 = o1 + keyWord5;
        final int r54 = o3 + keyWord5;

        o0 ^= t3[r52 >>> 24] | t2[(r52 >>> 16) & 0xFF] | t1[(r52 >>> 8) & 0xFF] | t0[r52 & 0xFF];
        o2 ^= t3[r54 >>> 24] | t2[(r54 >>> 16) & 0xFF] | t1[(r54 >>> 8) & 0xFF] | t0[r54 & 0xFF];

        final int r53 = o0 + keyWord4;
        final int r55 = o2 + keyWord4;

        o1 ^= t3[r53 >>> 24] | t2[(r53 >>> 16) & 0xFF] | t1[(r53 >>> 8) & 0xFF] | t0[r53 & 0xFF];
        o3 ^= t3[r55 >>> 24] | t2[(r55 >>> 16) & 0xFF] | t1[(r55 >>> 8) & 0xFF] | t0[r55 & 0xFF];

        final int r56 = o1 + keyWord3;
        final int r58 = o3 + keyWord3;

        o0 ^= t3[r56 >>> 24] | t2[(r56 >>> 16) & 0xFF] | t1[(r56 >>> 8) & 0xFF] | t0[r56 & 0xFF];
        o2 ^= t3[r58 >>> 24] | t2[(r58 >>> 16) & 0xFF] | t1[(r58 >>> 8) & 0xFF] | t0[r58 & 0xFF];

        final int r57 = o0 + keyWord2;
        final int r59 = o2 + keyWord2;

        o1 ^= t3[r57 >>> 24] | t2[(r57 >>> 16) & 0xFF] | t1[(r57 >>> 8) & 0xFF] | t0[r57 & 0xFF];
        o3 ^= t3[r59 >>> 24] | t2[(r59 >>> 16) & 0xFF] | t1[(r59 >>> 8) & 0xFF] | t0[r59 & 0xFF];

        final int r60 = o1 + keyWord1;
        final int r62 = o3 + keyWord1;

        o0 ^= t3[r60 >>> 24] | t2[(r60 >>> 16) & 0xFF] | t1[(r60 >>> 8) & 0xFF] | t0[r60 & 0xFF];
        o2 ^= t3[r62 >>> 24] | t2[(r62 >>> 16) & 0xFF] | t1[(r62 >>> 8) & 0xFF] | t0[r62 & 0xFF];

        final int r61 = o0 + keyWord0;
        final int r63 = o2 + keyWord0;

        o1 ^= t3[r61 >>> 24] | t2[(r61 >>> 16) & 0xFF] | t1[(r61 >>> 8) & 0xFF] | t0[r61 & 0xFF];
        o3 ^= t3[r63 >>> 24] | t2[(r63 >>> 16) & 0xFF] | t1[(r63 >>> 8) & 0xFF] | t0[r63 & 0xFF];

        // There is no swap after the last round: second and fourth receive the halves updated
        // last. This is the layout encryptBlock reads in order to undo the rounds.
        out.setFirst(o0);
        out.setSecond(o1);
        out.setThird(o2);
        out.setFourth(o3);
    }

    /**
     * Uses the same round function and two-pair layout as processBlock. The key order is keyWord0
     * to keyWord7 once, then keyWord7 down to keyWord0 three times, which is processBlock's
     * 32-word order reversed. Because a step A ^= F(B + k) is undone by repeating it, this method
     * applied to processBlock's output with the same tables retraces the rounds backwards and
     * returns the original words; processBlock undoes this method the same way.
     */
    final void encryptBlock(final int[][] tables, final Quad in, final Quad out){
        if(!initialized){
            throw new IllegalStateException("key was deallocated");
        }

        int o0, o1, o2, o3;

        final int w0 = in.getFirst();
        final int w1 = in.getSecond();
        final int w2 = in.getThird();
        final int w3 = in.getFourth();

        final int[] t0 = tables[0];
        final int[] t1 = tables[1];
        final int[] t2 = tables[2];
        final int[] t3 = tables[3];

        // 0
        final int r0 = w0 + keyWord0;
        // Each numbered marker covers two rounds, so steps 0 to 15 make 32 rounds. The third and
        // fourth words follow the same path as the first and second.
        final int r2 = w2 + keyWord0;

        o0 = w1 ^ (t3[r0 >>> 24] | t2[(r0 >>> 16) & 0xFF] | t1[(r0 >>> 8) & 0xFF] | t0[r0 & 0xFF]);
        o2 = w3 ^ (t3[r2 >>> 24] | t2[(r2 >>> 16) & 0xFF] | t1[(r2 >>> 8) & 0xFF] | t0[r2 & 0xFF]);

        final int r1 = o0 + keyWord1;
        final int r3 = o2 + keyWord1;

        o1 = w0 ^ (t3[r1 >>> 24] | t2[(r1 >>> 16) & 0xFF] | t1[(r1 >>> 8) & 0xFF] | t0[r1 & 0xFF]);
        o3 = w2 ^ (t3[r3 >>> 24] | t2[(r3 >>> 16) & 0xFF] | t1[(r3 >>> 8) & 0xFF] | t0[r3 & 0xFF]);

        // 1
        final int r4 = o1 + keyWord2;
        final int r6 = o3 + keyWord2;

        o0 ^= t3[r4 >>> 24] | t2[(r4 >>> 16) & 0xFF] | t1[(r4 >>> 8) & 0xFF] | t0[r4 & 0xFF];
        o2 ^= t3[r6 >>> 24] | t2[(r6 >>> 16) & 0xFF] | t1[(r6 >>> 8) & 0xFF] | t0[r6 & 0xFF];

        final int r5 = o0 + keyWord3;
        final int r7 = o2 + keyWord3;

        o1 ^= t3[r5 >>> 24] | t2[(r5 >>> 16) & 0xFF] | t1[(r5 >>> 8) & 0xFF] | t0[r5 & 0xFF];
        o3 ^= t3[r7 >>> 24] | t2[(r7 >>> 16) & 0xFF] | t1[(r7 >>> 8) & 0xFF] | t0[r7 & 0xFF];

        // 2
        final int r8 = o1 + keyWord4;
        final int r10 = o3 + keyWord4;

        o0 ^= t3[r8 >>> 24] | t2[(r8 >>> 16) & 0xFF] | t1[(r8 >>> 8) & 0xFF] | t0[r8 & 0xFF];
        o2 ^= t3[r10 >>> 24] | t2[(r10 >>> 16) & 0xFF] | t1[(r10 >>> 8) & 0xFF] | t0[r10 & 0xFF];

        final int r9 = o0 + keyWord5;
        final int r11 = o2 + keyWord5;

        o1 ^= t3[r9 >>> 24] | t2[(r9 >>> 16) & 0xFF] | t1[(r9 >>> 8) & 0xFF] | t0[r9 & 0xFF];
        o3 ^= t3[r11 >>> 24] | t2[(r11 >>> 16) & 0xFF] | t1[(r11 >>> 8) & 0xFF] | t0[r11 & 0xFF];

        // 3
        final int r12 = o1 + keyWord6;
        final int r14 = o3 + keyWord6;

        o0 ^= t3[r12 >>> 24] | t2[(r12 >>> 16) & 0xFF] | t1[(r12 >>> 8) & 0xFF] | t0[r12 & 0xFF];
        o2 ^= t3[r14 >>> 24] | t2[(r14 >>> 16) & 0xFF] | t1[(r14 >>> 8) & 0xFF] | t0[r14 & 0xFF];

        final int r13 = o0 + keyWord7;
        final int r15 = o2 + keyWord7;

        o1 ^= t3[r13 >>> 24] | t2[(r13 >>> 16) & 0xFF] | t1[(r13 >>> 8) & 0xFF] | t0[r13 & 0xFF];
        o3 ^= t3[r15 >>> 24] | t2[(r15 >>> 16) & 0xFF] | t1[(r15 >>> 8) & 0xFF] | t0[r15 & 0xFF];

        // 4
        final int r16 = o1 + keyWord7;
        final int r18 = o3 + keyWord7;

        // Step 4 starts the reverse order, keyWord7 first. Steps 8 and 12 restart it, so 24 of the
        // 32 rounds run backwards.
        o0 ^= t3[r16 >>> 24] | t2[(r16 >>> 16) & 0xFF] | t1[(r16 >>> 8) & 0xFF] | t0[r16 & 0xFF];
        o2 ^= t3[r18 >>> 24] | t2[(r18 >>> 16) & 0xFF] | t1[(r18 >>> 8) & 0xFF] | t0[r18 & 0xFF];

        final int r17 = o0 + keyWord6;
        final int r19 = o2 + keyWord6;

        o1 ^= t3[r17 >>> 24] | t2[(r17 >>> 16) & 0xFF] | t1[(r17 >>> 8) & 0xFF] | t0[r17 & 0xFF];
        o3 ^= t3[r19 >>> 24] | t2[(r19 >>> 16) & 0xFF] | t1[(r19 >>> 8) & 0xFF] | t0[r19 & 0xFF];

        // 5
        final int r20 = o1 + keyWord5;
        final int r22 = o3 + keyWord5;

        o0 ^= t3[r20 >>> 24] | t2[(r20 >>> 16) & 0xFF] | t1[(r20 >>> 8) & 0xFF] | t0[r20 & 0xFF];
        o2 ^= t3[r22 >>> 24] | t2[(r22 >>> 16) & 0xFF] | t1[(r22 >>> 8) & 0xFF] | t0[r22 & 0xFF];

        final int r21 = o0 + keyWord4;
        final int r23 = o2 + keyWord4;

        o1 ^= t3[r21 >>> 24] | t2[(r21 >>> 16) & 0xFF] | t1[(r21 >>> 8) & 0xFF] | t0[r21 & 0xFF];
        o3 ^= t3[r23 >>> 24] | t2[(r23 >>> 16) & 0xFF] | t1[(r23 >>> 8) & 0xFF] | t0[r23 & 0xFF];

        // 6
        final int r24 = o1 + keyWord3;
        final int r26 = o3 + keyWord3;

        o0 ^= t3[r24 >>> 24] | t2[(r24 >>> 16) & 0xFF] | t1[(r24 >>> 8) & 0xFF] | t0[r24 & 0xFF];
        o2 ^= t3[r26 >>> 24] | t2[(r26 >>> 16) & 0xFF] | t1[(r26 >>> 8) & 0xFF] | t0[r26 & 0xFF];

        final int r25 = o0 + keyWord2;
        final int r27 = o2 + keyWord2;

        o1 ^= t3[r25 >>> 24] | t2[(r25 >>> 16) & 0xFF] | t1[(r25 >>> 8) & 0xFF] | t0[r25 & 0xFF];
        o3 ^= t3[r27 >>> 24] | t2[(r27 >>> 16) & 0xFF] | t1[(r27 >>> 8) & 0xFF] | t0[r27 & 0xFF];

        // 7
        final int r28 = o1 + keyWord1;
        final int r30 = o3 + keyWord1;

        o0 ^= t3[r28 >>> 24] | t2[(r28 >>> 16) & 0xFF] | t1[(r28 >>> 8) & 0xFF] | t0[r28 & 0xFF];
        o2 ^= t3[r30 >>> 24] | t2[(r30 >>> 16) & 0xFF] | t1[(r30 >>> 8) & 0xFF] | t0[r30 & 0xFF];

        final int r29 = o0 + keyWord0;
        final int r31 = o2 + keyWord0;

        o1 ^= t3[r29 >>> 24] | t2[(r29 >>> 16) & 0xFF] | t1[(r29 >>> 8) & 0xFF] | t0[r29 & 0xFF];
        o3 ^= t3[r31 >>> 24] | t2[(r31 >>> 16) & 0xFF] | t1[(r31 >>> 8) & 0xFF] | t0[r31 & 0xFF];

        // 8
        final int r32 = o1 + keyWord7;
        final int r34 = o3 + keyWord7;

        o0 ^= t3[r32 >>> 24] | t2[(r32 >>> 16) & 0xFF] | t1[(r32 >>> 8) & 0xFF] | t0[r32 & 0xFF];
        o2 ^= t3[r34 >>> 24] | t2[(r34 >>> 16) & 0xFF] | t1[(r34 >>> 8) & 0xFF] | t0[r34 & 0xFF];

        final int r33 = o0 + keyWord6;
        final int r35 = o2 + keyWord6;

        o1 ^= t3[r33 >>> 24] | t2[(r33 >>> 16) & 0xFF] | t1[(r33 >>> 8) & 0xFF] | t0[r33 & 0xFF];
        o3 ^= t3[r35 >>> 24] | t2[(r35 >>> 16) & 0xFF] | t1[(r35 >>> 8) & 0xFF] | t0[r35 & 0xFF];

        // 9
        final int r36 = o1 + keyWord5;
        final int r38 = o3 + keyWord5;

        o0 ^= t3[r36 >>> 24] | t2[(r36 >>> 16) & 0xFF] | t1[(r36 >>> 8) & 0xFF] | t0[r36 & 0xFF];
        o2 ^= t3[r38 >>> 24] | t2[(r38 >>> 16) & 0xFF] | t1[(r38 >>> 8) & 0xFF] | t0[r38 & 0xFF];

        final int r37 = o0 + keyWord4;
        final int r39 = o2 + keyWord4;

        o1 ^= t3[r37 >>> 24] | t2[(r37 >>> 16) & 0xFF] | t1[(r37 >>> 8) & 0xFF] | t0[r37 & 0xFF];
        o3 ^= t3[r39 >>> 24] | t2[(r39 >>> 16) & 0xFF] | t1[(r39 >>> 8) & 0xFF] | t0[r39 & 0xFF];

        // 10
        final int r40 = o1 + keyWord3;
        final int r42 = o3 + keyWord3;

        o0 ^= t3[r40 >>> 24] | t2[(r40 >>> 16) & 0xFF] | t1[(r40 >>> 8) & 0xFF] | t0[r40 & 0xFF];
        o2 ^= t3[r42 >>> 24] | t2[(r42 >>> 16) & 0xFF] | t1[(r42 >>> 8) & 0xFF] | t0[r42 & 0xFF];

        final int r41 = o0 + keyWord2;
        final int r43 = o2 + keyWord2;

        o1 ^= t3[r41 >>> 24] | t2[(r41 >>> 16) & 0xFF] | t1[(r41 >>> 8) & 0xFF] | t0[r41 & 0xFF];
        o3 ^= t3[r43 >>> 24] | t2[(r43 >>> 16) & 0xFF] | t1[(r43 >>> 8) & 0xFF] | t0[r43 & 0xFF];

        // 11
        final int r44 = o1 + keyWord1;
        final int r46 = o3 + keyWord1;

        o0 ^= t3[r44 >>> 24] | t2[(r44 >>> 16) & 0xFF] | t1[(r44 >>> 8) & 0xFF] | t0[r44 & 0xFF];
        o2 ^= t3[r46 >>> 24] | t2[(r46 >>> 16) & 0xFF] | t1[(r46 >>> 8) & 0xFF] | t0[r46 & 0xFF];

        final int r45 = o0 + keyWord0;
        final int r47 = o2 + keyWord0;

        o1 ^= t3[r45 >>> 24] | t2[(r45 >>> 16) & 0xFF] | t1[(r45 >>> 8) & 0xFF] | t0[r45 & 0xFF];
        o3 ^= t3[r47 >>> 24] | t2[(r47 >>> 16) & 0xFF] | t1[(r47 >>> 8) & 0xFF] | t0[r47 & 0xFF];

        // 12
        final int r48 = o1 + keyWord7;
        final int r50 = o3 + keyWord7;

        o0 ^= t3[r48 >>> 24] | t2[(r48 >>> 16) & 0xFF] | t1[(r48 >>> 8) & 0xFF] | t0[r48 & 0xFF];
        o2 ^= t3[r50 >>> 24] | t2[(r50 >>> 16) & 0xFF] | t1[(r50 >>> 8) & 0xFF] | t0[r50 & 0xFF];

        final int r49 = o0 + keyWord6;
        final int r51 = o2 + keyWord6;

        o1 ^= t3[r49 >>> 24] | t2[(r49 >>> 16) & 0xFF] | t1[(r49 >>> 8) & 0xFF] | t0[r49 & 0xFF];
        o3 ^= t3[r51 >>> 24] | t2[(r51 >>> 16) & 0xFF] | t1[(r51 >>> 8) & 0xFF] | t0[r51 & 0xFF];

        // 13
        final int r52 = o1 + keyWord5;
        final int r54 = o3 + keyWord5;

        o0 ^= t3[r52 >>> 24] | t2[(r52 >>> 16) & 0xFF] | t1[(r52 >>> 8) & 0xFF] | t0[r52 & 0xFF];
        o2 ^= t3[r54 >>> 24] | t2[(r54 >>> 16) & 0xFF] | t1[(r54 >>> 8) & 0xFF] | t0[r54 & 0xFF];

        final int r53 = o0 + keyWord4;
        final int r55 = o2 + keyWord4;

        o1 ^= t3[r53 >>> 24] | t2[(r53 >>> 16) & 0xFF] | t1[(r53 >>> 8) & 0xFF] | t0[r53 & 0xFF];
        o3 ^= t3[r55 >>> 24] | t2[(r55 >>> 16) & 0xFF] | t1[(r55 >>> 8) & 0xFF] | t0[r55 & 0xFF];

        // 14
        final int r56 = o1 + keyWord3;
        final int r58 = o3 + keyWord3;

        o0 ^= t3[r56 >>> 24] | t2[(r56 >>> 16) & 0xFF] | t1[(r56 >>> 8) & 0xFF] | t0[r56 & 0xFF];
        o2 ^= t3[r58 >>> 24] | t2[(r58 >>> 16) & 0xFF] | t1[(r58 >>> 8) & 0xFF] | t0[r58 & 0xFF];

        final int r57 = o0 + keyWord2;
        final int r59 = o2 + keyWord2;

        o1 ^= t3[r57 >>> 24] | t2[(r57 >>> 16) & 0xFF] | t1[(r57 >>> 8) & 0xFF] | t0[r57 & 0xFF];
        o3 ^= t3[r59 >>> 24] | t2[(r59 >>> 16) & 0xFF] | t1[(r59 >>> 8) & 0xFF] | t0[r59 & 0xFF];

        // 15
        final int r60 = o1 + keyWord1;
        final int r62 = o3 + keyWord1;

        o0 ^= t3[r60 >>> 24] | t2[(r60 >>> 16) & 0xFF] | t1[(r60 >>> 8) & 0xFF] | t0[r60 & 0xFF];
        o2 ^= t3[r62 >>> 24] | t2[(r62 >>> 16) & 0xFF] | t1[(r62 >>> 8) & 0xFF] | t0[r62 & 0xFF];

        final int r61 = o0 + keyWord0;
        final int r63 = o2 + keyWord0;

        o1 ^= t3[r61 >>> 24] | t2[(r61 >>> 16) & 0xFF] | t1[(r61 >>> 8) & 0xFF] | t0[r61 & 0xFF];
        o3 ^= t3[r63 >>> 24] | t2[(r63 >>> 16) & 0xFF] | t1[(r63 >>> 8) & 0xFF] | t0[r63 & 0xFF];

        // The output layout is the same as processBlock's, so either method's output can be fed
        // straight into the other.
        out.setFirst(o0);
        out.setSecond(o1);
        out.setThird(o2);
        out.setFourth(o3);
    }

    /**
     * Runs processBlock's round function on a single pair, with low and high in the roles of first
     * and second. Without the flag it applies the same 32-round key order as processBlock, and
     * encryptHalfBlock undoes it. With the flag set it stops after two forward passes of keyWord0
     * to keyWord7.
     */
    final void processHalfBlock(final int[][] tables, final IntPair in, final IntPair out, final boolean decrypt){
        if(!initialized){
            throw new IllegalStateException("key was deallocated");
        }

        int o0, o1;

        // Both words are read before out is written, so in and out may be the same IntPair.
        final int w0 = in.getLow();
        final int w1 = in.getHigh();

        // The same table rule applies here: at least four arrays of at least 256 entries each.
        final int[] t0 = tables[0];
        final int[] t1 = tables[1];
        final int[] t2 = tables[2];
        final int[] t3 = tables[3];

        // 0
        final int r0 = w0 + keyWord0;

        // Halves trade places as in processBlock: o0 starts from the high input word and is keyed
        // by the low one.
        o0 = w1 ^ (t3[r0 >>> 24] | t2[(r0 >>> 16) & 0xFF] | t1[(r0 >>> 8) & 0xFF] | t0[r0 & 0xFF]);

        final int r1 = o0 + keyWord1;

        o1 = w0 ^ (t3[r1 >>> 24] | t2[(r1 >>> 16) & 0xFF] | t1[(r1 >>> 8) & 0xFF] | t0[r1 & 0xFF]);

        // 1
        final int r2 = o1 + keyWord2;

        o0 ^= t3[r2 >>> 24] | t2[(r2 >>> 16) & 0xFF] | t1[(r2 >>> 8) & 0xFF] | t0[r2 & 0xFF];

        final int r3 = o0 + keyWord3;

        o1 ^= t3[r3 >>> 24] | t2[(r3 >>> 16) & 0xFF] | t1[(r3 >>> 8) & 0xFF] | t0[r3 & 0xFF];

        // 2
        final int r4 = o1 + keyWord4;

        o0 ^= t3[r4 >>> 24] | t2[(r4 >>> 16) & 0xFF] | t1[(r4 >>> 8) & 0xFF] | t0[r4 & 0xFF];

        final int r5 = o0 + keyWord5;

        o1 ^= t3[r5 >>> 24] | t2[(r5 >>> 16) & 0xFF] | t1[(r5 >>> 8) & 0xFF] | t0[r5 & 0xFF];

        // 3
        final int r6 = o1 + keyWord6;

        o0 ^= t3[r6 >>> 24] | t2[(r6 >>> 16) & 0xFF] | t1[(r6 >>> 8) & 0xFF] | t0[r6 & 0xFF];

        final int r7 = o0 + keyWord7;

        o1 ^= t3[r7 >>> 24] | t2[(r7 >>> 16) & 0xFF] | t1[(r7 >>> 8) & 0xFF] | t0[r7 & 0xFF];

        // 4
        final int r8 = o1 + keyWord0;

        o0 ^= t3[r8 >>> 24] | t2[(r8 >>> 16) & 0xFF] | t1[(r8 >>> 8) & 0xFF] | t0[r8 & 0xFF];

        final int r9 = o0 + keyWord1;

        o1 ^= t3[r9 >>> 24] | t2[(r9 >>> 16) & 0xFF] | t1[(r9 >>> 8) & 0xFF] | t0[r9 & 0xFF];

        // 5
        final int r10 = o1 + keyWord2;

        o0 ^= t3[r10 >>> 24] | t2[(r10 >>> 16) & 0xFF] | t1[(r10 >>> 8) & 0xFF] | t0[r10 & 0xFF];

        final int r11 = o0 + keyWord3;

        o1 ^= t3[r11 >>> 24] | t2[(r11 >>> 16) & 0xFF] | t1[(r11 >>> 8) & 0xFF] | t0[r11 & 0xFF];

        // 6
        final int r12 = o1 + keyWord4;

        o0 ^= t3[r12 >>> 24] | t2[(r12 >>> 16) & 0xFF] | t1[(r12 >>> 8) & 0xFF] | t0[r12 & 0xFF];

        final int r13 = o0 + keyWord5;

        o1 ^= t3[r13 >>> 24] | t2[(r13 >>> 16) & 0xFF] | t1[(r13 >>> 8) & 0xFF] | t0[r13 & 0xFF];

        // 7
        final int r14 = o1 + keyWord6;

        o0 ^= t3[r14 >>> 24] | t2[(r14 >>> 16) & 0xFF] | t1[(r14 >>> 8) & 0xFF] | t0[r14 & 0xFF];

        final int r15 = o0 + keyWord7;

        o1 ^= t3[r15 >>> 24] | t2[(r15 >>> 16) & 0xFF] | t1[(r15 >>> 8) & 0xFF] | t0[r15 & 0xFF];

        // with the flag set only the first 16 rounds are applied
        if(decrypt){
            // The early exit writes the halves crossed, with low from o1 and high from o0. The
            // full path below writes low from o0.
            out.setLow(o1);
            out.setHigh(o0);
            return;
        }

        // 8
        final int r16 = o1 + keyWord0;

        // On the full path, steps 8 to 11 run a third forward pass.
        o0 ^= t3[r16 >>> 24] | t2[(r16 >>> 16) & 0xFF] | t1[(r16 >>> 8) & 0xFF] | t0[r16 & 0xFF];

        final int r17 = o0 + keyWord1;

        o1 ^= t3[r17 >>> 24] | t2[(r17 >>> 16) & 0xFF] | t1[(r17 >>> 8) & 0xFF] | t0[r17 & 0xFF];

        // 9
        final int r18 = o1 + keyWord2;

        o0 ^= t3[r18 >>> 24] | t2[(r18 >>> 16) & 0xFF] | t1[(r18 >>> 8) & 0xFF] | t0[r18 & 0xFF];

        final int r19 = o0 + keyWord3;

        o1 ^= t3[r19 >>> 24] | t2[(r19 >>> 16) & 0xFF] | t1[(r19 >>> 8) & 0xFF] | t0[r19 & 0xFF];

        // 10
        final int r20 = o1 + keyWord4;

        o0 ^= t3[r20 >>> 24] | t2[(r20 >>> 16) & 0xFF] | t1[(r20 >>> 8) & 0xFF] | t0[r20 & 0xFF];

        final int r21 = o0 + keyWord5;

        o1 ^= t3[r21 >>> 24] | t2[(r21 >>> 16) & 0xFF] | t1[(r21 >>> 8) & 0xFF] | t0[r21 & 0xFF];

        // 11
        final int r22 = o1 + keyWord6;

        o0 ^= t3[r22 >>> 24] | t2[(r22 >>> 16) & 0xFF] | t1[(r22 >>> 8) & 0xFF] | t0[r22 & 0xFF];

        final int r23 = o0 + keyWord7;

        o1 ^= t3[r23 >>> 24] | t2[(r23 >>> 16) & 0xFF] | t1[(r23 >>> 8) & 0xFF] | t0[r23 & 0xFF];

        // 12
        final int r24 = o1 + keyWord7;

        // Step 12 starts the only backward pass, from keyWord7 down to keyWord0.
        o0 ^= t3[r24 >>> 24] | t2[(r24 >>> 16) & 0xFF] | t1[(r24 >>> 8) & 0xFF] | t0[r24 & 0xFF];

        final int r25 = o0 + keyWord6;

        o1 ^= t3[r25 >>> 24] | t2[(r25 >>> 16) & 0xFF] | t1[(r25 >>> 8) & 0xFF] | t0[r25 & 0xFF];

        // 13
        final int r26 = o1 + keyWord5;

        o0 ^= t3[r26 >>> 24] | t2[(r26 >>> 16) & 0xFF] | t1[(r26 >>> 8) & 0xFF] | t0[r26 & 0xFF];

        final int r27 = o0 + keyWord4;

        o1 ^= t3[r27 >>> 24] | t2[(r27 >>> 16) & 0xFF] | t1[(r27 >>> 8) & 0xFF] | t0[r27 & 0xFF];

        // 14
        final int r28 = o1 + keyWord3;

        o0 ^= t3[r28 >>> 24] | t2[(r28 >>> 16) & 0xFF] | t1[(r28 >>> 8) & 0xFF] | t0[r28 & 0xFF];

        final int r29 = o0 + keyWord2;

        o1 ^= t3[r29 >>> 24] | t2[(r29 >>> 16) & 0xFF] | t1[(r29 >>> 8) & 0xFF] | t0[r29 & 0xFF];

        // 15
        final int r30 = o1 + keyWord1;

        o0 ^= t3[r30 >>> 24] | t2[(r30 >>> 16) & 0xFF] | t1[(r30 >>> 8) & 0xFF] | t0[r30 & 0xFF];

        final int r31 = o0 + keyWord0;

        o1 ^= t3[r31 >>> 24] | t2[(r31 >>> 16) & 0xFF] | t1[(r31 >>> 8) & 0xFF] | t0[r31 & 0xFF];

        // As in processBlock, there is no final swap, so high receives the half updated last.
        out.setLow(o0);
        out.setHigh(o1);
    }

    /**
     * The one-pair counterpart of encryptBlock: keyWord0 to keyWord7 once, then keyWord7 down to
     * keyWord0 three times. It therefore inverts processHalfBlock's 32-round path, but not the
     * 16-round path taken when decrypt is set. This method has no early exit.
     */
    final void encryptHalfBlock(final int[][] tables, final IntPair in, final IntPair out){
        if(!initialized){
            throw new IllegalStateException("key was deallocated");
        }

        int o0, o1;

        // Both words are read before out is written.
        final int w0 = in.getLow();
        final int w1 = in.getHigh();

        final int[] t0 = tables[0];
        final int[] t1 = tables[1];
        final int[] t2 = tables[2];
        final int[] t3 = tables[3];

        // 0
        final int r0 = w0 + keyWord0;

        o0 = w1 ^ (t3[r0 >>> 24] | t2[(r0 >>> 16) & 0xFF] | t1[(r0 >>> 8) & 0xFF] | t0[r0 & 0xFF]);

        final int r1 = o0 + keyWord1;

        o1 = w0 ^ (t3[r1 >>> 24] | t2[(r1 >>> 16) & 0xFF] | t1[(r1 >>> 8) & 0xFF] | t0[r1 & 0xFF]);

        // 1
        final int r2 = o1 + keyWord2;

        o0 ^= t3[r2 >>> 24] | t2[(r2 >>> 16) & 0xFF] | t1[(r2 >>> 8) & 0xFF] | t0[r2 & 0xFF];

        final int r3 = o0 + keyWord3;

        o1 ^= t3[r3 >>> 24] | t2[(r3 >>> 16) & 0xFF] | t1[(r3 >>> 8) & 0xFF] | t0[r3 & 0xFF];

        // 2
        final int r4 = o1 + keyWord4;

        o0 ^= t3[r4 >>> 24] | t2[(r4 >>> 16) & 0xFF] | t1[(r4 >>> 8) & 0xFF] | t0[r4 & 0xFF];

        final int r5 = o0 + keyWord5;

        o1 ^= t3[r5 >>> 24] | t2[(r5 >>> 16) & 0xFF] | t1[(r5 >>> 8) & 0xFF] | t0[r5 & 0xFF];

        // 3
        final int r6 = o1 + keyWord6;

        o0 ^= t3[r6 >>> 24] | t2[(r6 >>> 16) & 0xFF] | t1[(r6 >>> 8) & 0xFF] | t0[r6 & 0xFF];

        final int r7 = o0 + keyWord7;

        o1 ^= t3[r7 >>> 24] | t2[(r7 >>> 16) & 0xFF] | t1[(r7 >>> 8) & 0xFF] | t0[r7 & 0xFF];

        // 4
        final int r8 = o1 + keyWord7;

        // Steps 4 to 7, 8 to 11 and 12 to 15 are three identical backward passes.
        o0 ^= t3[r8 >>> 24] | t2[(r8 >>> 16) & 0xFF] | t1[(r8 >>> 8) & 0xFF] | t0[r8 & 0xFF];

        final int r9 = o0 + keyWord6;

        o1 ^= t3[r9 >>> 24] | t2[(r9 >>> 16) & 0xFF] | t1[(r9 >>> 8) & 0xFF] | t0[r9 & 0xFF];

        // 5
        final int r10 = o1 + keyWord5;

        o0 ^= t3[r10 >>> 24] | t2[(r10 >>> 16) & 0xFF] | t1[(r10 >>> 8) & 0xFF] | t0[r10 & 0xFF];

        final int r11 = o0 + keyWord4;

        o1 ^= t3[r11 >>> 24] | t2[(r11 >>> 16) & 0xFF] | t1[(r11 >>> 8) & 0xFF] | t0[r11 & 0xFF];

        // 6
        final int r12 = o1 + keyWord3;

        o0 ^= t3[r12 >>> 24] | t2[(r12 >>> 16) & 0xFF] | t1[(r12 >>> 8) & 0xFF] | t0[r12 & 0xFF];

        final int r13 = o0 + keyWord2;

        o1 ^= t3[r13 >>> 24] | t2[(r13 >>> 16) & 0xFF] | t1[(r13 >>> 8) & 0xFF] | t0[r13 & 0xFF];

        // 7
        final int r14 = o1 + keyWord1;

        o0 ^= t3[r14 >>> 24] | t2[(r14 >>> 16) & 0xFF] | t1[(r14 >>> 8) & 0xFF] | t0[r14 & 0xFF];

        final int r15 = o0 + keyWord0;

        o1 ^= t3[r15 >>> 24] | t2[(r15 >>> 16) & 0xFF] | t1[(r15 >>> 8) & 0xFF] | t0[r15 & 0xFF];

        // 8
        final int r16 = o1 + keyWord7;

        o0 ^= t3[r16 >>> 24] | t2[(r16 >>> 16) & 0xFF] | t1[(r16 >>> 8) & 0xFF] | t0[r16 & 0xFF];

        final int r17 = o0 + keyWord6;

        o1 ^= t3[r17 >>> 24] | t2[(r17 >>> 16) & 0xFF] | t1[(r17 >>> 8) & 0xFF] | t0[r17 & 0xFF];

        // 9
        final int r18 = o1 + keyWord5;

        o0 ^= t3[r18 >>> 24] | t2[(r18 >>> 16) & 0xFF] | t1[(r18 >>> 8) & 0xFF] | t0[r18 & 0xFF];

        final int r19 = o0 + keyWord4;

        o1 ^= t3[r19 >>> 24] | t2[(r19 >>> 16) & 0xFF] | t1[(r19 >>> 8) & 0xFF] | t0[r19 & 0xFF];

        // 10
        final int r20 = o1 + keyWord3;

        o0 ^= t3[r20 >>> 24] | t2[(r20 >>> 16) & 0xFF] | t1[(r20 >>> 8) & 0xFF] | t0[r20 & 0xFF];

        final int r21 = o0 + keyWord2;

        o1 ^= t3[r21 >>> 24] | t2[(r21 >>> 16) & 0xFF] | t1[(r21 >>> 8) & 0xFF] | t0[r21 & 0xFF];

        // 11
        final int r22 = o1 + keyWord1;

        o0 ^= t3[r22 >>> 24] | t2[(r22 >>> 16) & 0xFF] | t1[(r22 >>> 8) & 0xFF] | t0[r22 & 0xFF];

        final int r23 = o0 + keyWord0;

        o1 ^= t3[r23 >>> 24] | t2[(r23 >>> 16) & 0xFF] | t1[(r23 >>> 8) & 0xFF] | t0[r23 & 0xFF];

        // 12
        final int r24 = o1 + keyWord7;

        o0 ^= t3[r24 >>> 24] | t2[(r24 >>> 16) & 0xFF] | t1[(r24 >>> 8) & 0xFF] | t0[r24 & 0xFF];

        final int r25 = o0 + keyWord6;

        o1 ^= t3[r25 >>> 24] | t2[(r25 >>> 16) & 0xFF] | t1[(r25 >>> 8) & 0xFF] | t0[r25 & 0xFF];

        // 13
        final int r26 = o1 + keyWord5;

        o0 ^= t3[r26 >>> 24] | t2[(r26 >>> 16) & 0xFF] | t1[(r26 >>> 8) & 0xFF] | t0[r26 & 0xFF];

        final int r27 = o0 + keyWord4;

        o1 ^= t3[r27 >>> 24] | t2[(r27 >>> 16) & 0xFF] | t1[(r27 >>> 8) & 0xFF] | t0[r27 & 0xFF];

        // 14
        final int r28 = o1 + keyWord3;

        o0 ^= t3[r28 >>> 24] | t2[(r28 >>> 16) & 0xFF] | t1[(r28 >>> 8) & 0xFF] | t0[r28 & 0xFF];

        final int r29 = o0 + keyWord2;

        o1 ^= t3[r29 >>> 24] | t2[(r29 >>> 16) & 0xFF] | t1[(r29 >>> 8) & 0xFF] | t0[r29 & 0xFF];

        // 15
        final int r30 = o1 + keyWord1;

        o0 ^= t3[r30 >>> 24] | t2[(r30 >>> 16) & 0xFF] | t1[(r30 >>> 8) & 0xFF] | t0[r30 & 0xFF];

        final int r31 = o0 + keyWord0;

        o1 ^= t3[r31 >>> 24] | t2[(r31 >>> 16) & 0xFF] | t1[(r31 >>> 8) & 0xFF] | t0[r31 & 0xFF];

        // Same layout as processHalfBlock's full path, so each method's output is a valid input
        // for the other.
        out.setLow(o0);
        out.setHigh(o1);
    }

    /**
     * Each setter writes one word without checking or changing initialized. After destroy, setters
     * alone do not re-enable the block methods; resetKey followed by the eight setters does.
     */
    final void setKeyWord0(int keyWord0) {
        this.keyWord0 = keyWord0;
    }

    final void setKeyWord1(int keyWord1) {
        this.keyWord1 = keyWord1;
    }

    final void setKeyWord2(int keyWord2) {
        this.keyWord2 = keyWord2;
    }

    final void setKeyWord3(int keyWord3) {
        this.keyWord3 = keyWord3;
    }

    final void setKeyWord4(int keyWord4) {
        this.keyWord4 = keyWord4;
    }

    final void setKeyWord5(int keyWord5) {
        this.keyWord5 = keyWord5;
    }

    final void setKeyWord6(int keyWord6) {
        this.keyWord6 = keyWord6;
    }

    final void setKeyWord7(int keyWord7) {
        this.keyWord7 = keyWord7;
    }
}
