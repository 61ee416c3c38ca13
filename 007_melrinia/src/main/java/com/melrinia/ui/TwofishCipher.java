/*
 * Holds a 32-byte key as eight little-endian 32-bit words and runs a fixed chain of table-driven
 * mixing steps over one pair of ints (IntPairCodec) or two independent pairs at once (Margins).
 * setKey, or the public constructor that calls it, fills the words and sets keyLoaded; clear
 * zeroes them and drops the flag, and getKey and every processing method throw
 * IllegalStateException while the flag is false. Each step adds a key word to one word of a pair,
 * splits the sum into four bytes, looks each byte up in one of four caller-supplied tables, ORs
 * the lookups and XORs the result into the other word. processBlock runs 32 steps, or only the
 * first 16 when nopBlock is set, and processBlockFinal runs 32 steps in a different key order;
 * both store each pair swapped except on the 16-step path. The package-private keyWord accessors
 * read and write single words without touching the flag.
 */
package com.melrinia.ui;

/**
 * Block cipher holding a 256-bit key as eight 32-bit words.
 * The substitution tables are supplied by the caller for every block.
 * The key can be wiped with clear().
 */
public final class TwofishCipher {
    /**
     * Key words in little-endian order: keyWord0 comes from key bytes 0 to 3 and keyWord7 from
     * bytes 28 to 31. The processing methods name these fields directly in fixed orders, so
     * swapping two fields changes every result.
     */
    private int keyWord0, keyWord1, keyWord2, keyWord3;
    private int keyWord4, keyWord5, keyWord6, keyWord7;
    /**
     * True after setKey or resetKeyState, false after clear and in an instance built by the
     * no-argument constructor. getKey and the four processing methods check it first, while the
     * keyWord getters and setters ignore it.
     */
    private boolean keyLoaded;
    

    /**
     * Message shared by every IllegalStateException thrown when keyLoaded is false.
     */
    private static final String DEALLOCATED_MESSAGE = "key was deallocated";
    
    /**
     * Fails the way setKey does: a null key throws NullPointerException at key.length, and any
     * length other than 32 throws IllegalArgumentException, so no instance is produced.
     */
    public TwofishCipher(byte[] key) {
        setKey(key);
    }

    /**
     * Packs the key bytes four at a time into the eight words, lowest byte first, and only then
     * marks the key loaded.
     */
    void setKey(byte[] key) {
        // The length check comes before clear(), so a rejected key leaves the previously loaded
        // words and the flag as they were.
        if (key.length != 32)
            throw new IllegalArgumentException("key must be 32 byte long");
        
        // Wipes the old words and sets keyLoaded to false; it becomes true again only at the end
        // of this method.
        clear();

        // The low three bytes of each word are masked with 0xFF because Java bytes are signed.
        // Without the mask, a byte such as 0x80 would widen to 0xFFFFFF80 and OR ones into the
        // upper bits.
        keyWord0 = (key[0] & 0xFF);
        keyWord0 |= ((key[1] & 0xFF) << 8);
        keyWord0 |= ((key[2] & 0xFF) << 16);
        // The top byte needs no mask because shifting left by 24 pushes the sign-extended bits
        // out. For key bytes 0x01, 0x02, 0x03 and 0x80 the word becomes 0x80030201, a negative
        // int.
        keyWord0 |= (key[3] << 24);

        keyWord1 = (key[4] & 0xFF);
        keyWord1 |= ((key[5] & 0xFF) << 8);
        keyWord1 |= ((key[6] & 0xFF) << 16);
        keyWord1 |= (key[7] << 24);
        
        keyWord2 = (key[8] & 0xFF);
        keyWord2 |= ((key[9] & 0xFF) << 8);
        keyWord2 |= ((key[10] & 0xFF) << 16);
        keyWord2 |= (key[11] << 24);

        keyWord3 = (key[12] & 0xFF);
        keyWord3 |= ((key[13] & 0xFF) << 8);
        keyWord3 |= ((key[14] & 0xFF) << 16);
        keyWord3 |= (key[15] << 24);
        
        keyWord4 = (key[16] & 0xFF);
        keyWord4 |= ((key[17] & 0xFF) << 8);
        keyWord4 |= ((key[18] & 0xFF) << 16);
        keyWord4 |= (key[19] << 24);
        
        keyWord5 = (key[20] & 0xFF);
        keyWord5 |= ((key[21] & 0xFF) << 8);
        keyWord5 |= ((key[22] & 0xFF) << 16);
        keyWord5 |= (key[23] << 24);
        
        keyWord6 = (key[24] & 0xFF);
        keyWord6 |= ((key[25] & 0xFF) << 8);
        keyWord6 |= ((key[26] & 0xFF) << 16);
        keyWord6 |= (key[27] << 24);
        
        keyWord7 = (key[28] & 0xFF);
        keyWord7 |= ((key[29] & 0xFF) << 8);
        keyWord7 |= ((key[30] & 0xFF) << 16);
        keyWord7 |= (key[31] << 24);

        // Set only after all eight words are written. The only exception this method throws comes
        // before clear(), so it never leaves the flag true over half-written words.
        keyLoaded = true;
    }

    /**
     * default constructor
     */
    TwofishCipher() {
        // Leaves every word at zero and keyLoaded false, so getKey and the processing methods
        // throw until setKey or resetKeyState is called.
        super();
    }

    /**
     * Zeroes all eight words yet marks the key loaded, so later calls stop throwing and run with
     * the zeroed words.
     */
    void resetKeyState() {
        clear();
        // Must follow clear(), which itself sets the flag to false; in the other order the object
        // would stay unusable.
        keyLoaded = true;
    }

    /**
     * Rebuilds the 32-byte form that setKey accepted, so getKey right after setKey returns bytes
     * equal to the key given.
     */
    public byte[] getKey() {
        if (!keyLoaded)
            throw new IllegalStateException(DEALLOCATED_MESSAGE);

        // A new array on each call, so changes a caller makes to it never reach the key words.
        byte[] ret = new byte[32];
        // Copies the words into a temporary array so the loop below can index them.
        int[] keyWords = new int[]{
            keyWord0,
            keyWord1,
            keyWord2,
            keyWord3,
            keyWord4,
            keyWord5,
            keyWord6,
            keyWord7
        };
        
        int a = 0;
        // Writes word i to bytes 4i to 4i+3, lowest byte first, mirroring setKey. For keyWord0 =
        // 0x80030201 it puts 0x01, 0x02, 0x03 and 0x80 into ret[0] to ret[3]; each (byte) cast
        // keeps only the low eight bits of the shifted value.
        for (int i = 0; i < 8; i++) {
            a = i*4;
            
            ret[a] = (byte) (keyWords[i]);
            ret[a + 1] = (byte) (keyWords[i] >>> 8);
            ret[a + 2] = (byte) (keyWords[i] >>> 16);
            ret[a + 3] = (byte) (keyWords[i] >>> 24);
        }
        
        // Passes the temporary copy to ByteCodec2.clearArray before returning; ret still holds the
        // key and belongs to the caller.
        ByteCodec2.clearArray(keyWords);

        return ret;
    }

    
    /*
     * wipes the key
     */
    public void clear() {
        // Only the eight words and the flag change; arrays returned earlier by getKey keep their
        // bytes.
        keyWord0 = 0;
        keyWord1 = 0;
        keyWord2 = 0;
        keyWord3 = 0;
        keyWord4 = 0;
        keyWord5 = 0;
        keyWord6 = 0;
        keyWord7 = 0;
        
        // While this is false, getKey and all four processing methods throw IllegalStateException
        // until setKey or resetKeyState runs.
        keyLoaded = false;
    }


    /**
     * Encrypt two blocks held in one Margins.
     * With nopBlock set only the first 16 rounds are applied.
     */
    void processBlock(int[][] s, Margins _in, Margins _out, boolean nopBlock) {
        // Checked before _in is read or _out is written, so with a cleared key _out is left
        // unchanged.
        if (!keyLoaded)
            throw new IllegalStateException(DEALLOCATED_MESSAGE);

        // Top and left form one lane (x0, x1), and bottom and right form the other (x2, x3). The
        // lanes never mix and take the same key word at the same step, so each is transformed on
        // its own. All four values are read before any setter on _out runs, so passing one object
        // as both _in and _out does not feed partial output back in.
        int x0 = _in.getTop();
        int x1 = _in.getLeft();
        int x2 = _in.getBottom();
        int x3 = _in.getRight();

        // s needs at least four rows of at least 256 ints each. Every index below is a single byte
        // from 0 to 255, so a shorter row throws ArrayIndexOutOfBoundsException partway through,
        // before _out is written.
        int[] sm0 = s[0];
        int[] sm1 = s[1];
        int[] sm2 = s[2];
        int[] sm3 = s[3];

        int t0, t1;
        // One step adds a key word with 32-bit wrap-around, splits the sum into bytes, looks each
        // byte up in its own table, ORs the four results and XORs them into the other word of the
        // lane. For example, x0 = 0x00000010 and keyWord0 = 0xFFFFFFF8 give t0 = 0x00000008, so
        // sm3, sm2 and sm1 are read at index 0 and sm0 at index 8.
        t0 = x0 + keyWord0;
        t1 = x2 + keyWord0;

        // t0 >>> 24 is already 0 to 255 because the unsigned shift brings in zeros; the other
        // three bytes need the 0xFF mask. With t0 = 0xA1B2C3D4 the indexes are 0xA1, 0xB2, 0xC3
        // and 0xD4 for sm3, sm2, sm1 and sm0.
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        // Steps alternate which word changes: this one reads the just-updated x1 and changes x0,
        // so steps cannot be reordered freely. Each step alters only one word, by XOR with a value
        // computed from the other, so repeating the same step with the same key word and tables
        // restores that word.
        t0 = x1 + keyWord1;
        t1 = x3 + keyWord1;

        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24]| sm2[(t1 >>> 16) & 0xFF] | sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);
        
        t0 = x0 + keyWord2;
        t1 = x2 + keyWord2;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24]| sm2[(t1 >>> 16) & 0xFF] | sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);
        
        t0 = x1 + keyWord3;
        t1 = x3 + keyWord3;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24]| sm2[(t1 >>> 16) & 0xFF] | sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        
        t0 = x0 + keyWord4;
        t1 = x2 + keyWord4;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24]| sm2[(t1 >>> 16) & 0xFF] | sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);
        
        t0 = x1 + keyWord5;
        t1 = x3 + keyWord5;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0& 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x0 + keyWord6;
        t1 = x2 + keyWord6;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0& 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord7;
        t1 = x3 + keyWord7;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0& 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        // Second pass over keyWord0 to keyWord7, completing the 16 steps after which the nopBlock
        // path stops.
        t0 = x0 + keyWord0;
        t1 = x2 + keyWord0;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0& 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord1;
        t1 = x3 + keyWord1;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0& 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x0 + keyWord2;
        t1 = x2 + keyWord2;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0& 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord3;
        t1 = x3 + keyWord3;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0& 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x0 + keyWord4;
        t1 = x2 + keyWord4;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0& 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord5;
        t1 = x3 + keyWord5;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0& 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x0 + keyWord6;
        t1 = x2 + keyWord6;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0& 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord7;
        t1 = x3 + keyWord7;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0& 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        // Returns after 16 steps with the words in their input positions, unlike the 32-step path
        // below, which stores each lane swapped.
        if (nopBlock) {
            _out.setTop(x0);
            _out.setLeft(x1);
            _out.setBottom(x2);
            _out.setRight(x3);
            
            return ;
        }

        // Third pass over keyWord0 to keyWord7, steps 17 to 24.
        t0 = x0 + keyWord0;
        t1 = x2 + keyWord0;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0& 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord1;
        t1 = x3 + keyWord1;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0& 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x0 + keyWord2;
        t1 = x2 + keyWord2;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0& 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord3;
        t1 = x3 + keyWord3;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0& 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        
        t0 = x0 + keyWord4;
        t1 = x2 + keyWord4;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord5;
        t1 = x3 + keyWord5;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);
        
        t0 = x0 + keyWord6;
        t1 = x2 + keyWord6;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord7;
        t1 = x3 + keyWord7;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);
        
        // Steps 25 to 32 walk back from keyWord7 to keyWord0 while the changed word keeps
        // alternating, so keyWord7 serves two steps in a row, first changing x0 and x2 and then x1
        // and x3.
        t0 = x0 + keyWord7;
        t1 = x2 + keyWord7;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        
        t0 = x1 + keyWord6;
        t1 = x3 + keyWord6;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);
        
        t0 = x0 + keyWord5;
        t1 = x2 + keyWord5;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord4;
        t1 = x3 + keyWord4;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);
        
        t0 = x0 + keyWord3;
        t1 = x2 + keyWord3;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord2;
        t1 = x3 + keyWord2;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);
        
        t0 = x0 + keyWord1;
        t1 = x2 + keyWord1;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord0;
        t1 = x3 + keyWord0;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        // The last step changed x0 and x2, and each lane is stored swapped: top gets x1, left x0,
        // bottom x3 and right x2.
        _out.setTop(x1);
        _out.setLeft(x0);
        _out.setBottom(x3);
        _out.setRight(x2);
    }


    /**
     * Decrypt two blocks held in one Margins.
     *
     */
    void processBlockFinal(int[][] s, Margins _in, Margins _out) {
        // Same key check, input mapping, table requirements and single-read-then-write order as
        // the two-lane processBlock; only the order of key words differs, and there is no early
        // exit.
        if (!keyLoaded)
            throw new IllegalStateException(DEALLOCATED_MESSAGE);

        int x0 = _in.getTop();
        int x1 = _in.getLeft();
        int x2 = _in.getBottom();
        int x3 = _in.getRight();

        int[] sm0 = s[0];
        int[] sm1 = s[1];
        int[] sm2 = s[2];
        int[] sm3 = s[3];

        int t0, t1;
        // Runs 32 steps: keyWord0 up to keyWord7 once, then keyWord7 down to keyWord0 three times,
        // with the changed word alternating as in processBlock. Its key order differs from
        // processBlock from the ninth step on.
        t0 = x0 + keyWord0;
        t1 = x2 + keyWord0;

        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord1;
        t1 = x3 + keyWord1;

        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x0 + keyWord2;
        t1 = x2 + keyWord2;

        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord3;
        t1 = x3 + keyWord3;

        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x0 + keyWord4;
        t1 = x2 + keyWord4;

        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord5;
        t1 = x3 + keyWord5;

        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x0 + keyWord6;
        t1 = x2 + keyWord6;

        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord7;
        t1 = x3 + keyWord7;

        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        // The key words now run downward; keyWord7 serves two adjacent steps, this one changing x1
        // and x3.
        t0 = x0 + keyWord7;
        t1 = x2 + keyWord7;

        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0& 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord6;
        t1 = x3 + keyWord6;

        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        
        t0 = x0 + keyWord5;
        t1 = x2 + keyWord5;

        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord4;
        t1 = x3 + keyWord4;

        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        
        t0 = x0 + keyWord3;
        t1 = x2 + keyWord3;

        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord2;
        t1 = x3 + keyWord2;

        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        
        t0 = x0 + keyWord1;
        t1 = x2 + keyWord1;

        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord0;
        t1 = x3 + keyWord0;

        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        // Second downward pass: keyWord0 was just used on x0 and x2, and keyWord7 follows on x1
        // and x3.
        t0 = x0 + keyWord7;
        t1 = x2 + keyWord7;

        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord6;
        t1 = x3 + keyWord6;

        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x0 + keyWord5;
        t1 = x2 + keyWord5;

        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord4;
        t1 = x3 + keyWord4;

        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x0 + keyWord3;
        t1 = x2 + keyWord3;

        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord2;
        t1 = x3 + keyWord2;

        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x0 + keyWord1;
        t1 = x2 + keyWord1;

        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord0;
        t1 = x3 + keyWord0;

        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        // Third and last downward pass, ending with keyWord0 on x0 and x2.
        t0 = x0 + keyWord7;
        t1 = x2 + keyWord7;

        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord6;
        t1 = x3 + keyWord6;

        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x0 + keyWord5;
        t1 = x2 + keyWord5;

        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord4;
        t1 = x3 + keyWord4;

        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x0 + keyWord3;
        t1 = x2 + keyWord3;

        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord2;
        t1 = x3 + keyWord2;

        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x0 + keyWord1;
        t1 = x2 + keyWord1;

        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x3 = x3 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        t0 = x1 + keyWord0;
        t1 = x3 + keyWord0;

        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        x2 = x2 ^ (sm3[t1 >>> 24] | sm2[(t1 >>> 16) & 0xFF]| sm1[(t1 >>> 8) & 0xFF] | sm0[t1 & 0xFF]);

        // Stored swapped per lane, like the 32-step path of processBlock.
        _out.setTop(x1);
        _out.setLeft(x0);
        _out.setBottom(x3);
        _out.setRight(x2);
    }


    /**
     * Encrypt one block held in an IntPairCodec.
     * With nopBlock set only the first 16 rounds are applied.
     */
    void processBlock(int[][] s, IntPairCodec _in, IntPairCodec _out, boolean nopBlock) {
        // Single-lane form of the Margins processBlock: the same steps in the same key order,
        // applied to getFirst and getSecond only.
        if (!keyLoaded)
            throw new IllegalStateException(DEALLOCATED_MESSAGE);

        // Both inputs are read before _out is written, so one IntPairCodec may serve as both _in
        // and _out.
        int x0 = _in.getFirst();
        int x1 = _in.getSecond();

        // Requires the same four rows of at least 256 entries as the two-lane methods.
        int[] sm0 = s[0];
        int[] sm1 = s[1];
        int[] sm2 = s[2];
        int[] sm3 = s[3];

        int t0;
        // Steps 1 to 16 use keyWord0 to keyWord7 twice, changing x1 on odd steps and x0 on even
        // ones.
        t0 = x0 + keyWord0;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord1;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        t0 = x0 + keyWord2;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        t0 = x1 + keyWord3;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        t0 = x0 + keyWord4;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord5;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x0 + keyWord6;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord7;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x0 + keyWord0;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord1;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x0 + keyWord2;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord3;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x0 + keyWord4;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord5;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x0 + keyWord6;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord7;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        // Early exit after 16 steps, stored unswapped: first gets x0 and second gets x1.
        if (nopBlock) {
            _out.setFirst(x0);
            _out.setSecond(x1);
            
            return ;
        }

        // Steps 17 to 24 repeat keyWord0 to keyWord7.
        t0 = x0 + keyWord0;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord1;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x0 + keyWord2;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord3;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x0 + keyWord4;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord5;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x0 + keyWord6;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord7;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        // Steps 25 to 32 run keyWord7 down to keyWord0, starting with a second use of keyWord7 in
        // a row.
        t0 = x0 + keyWord7;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        
        t0 = x1 + keyWord6;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x0 + keyWord5;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord4;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x0 + keyWord3;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord2;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        
        t0 = x0 + keyWord1;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord0;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        // Swapped on output, so first receives x1. Because the lanes are independent, a Margins
        // whose top and left hold a pair comes out of the two-lane method with the same top and
        // left that this method gives as first and second.
        _out.setFirst(x1);
        _out.setSecond(x0);
    }

    /**
     * Decrypt one block held in an IntPairCodec.
     */
    void processBlockFinal(int[][] s, IntPairCodec _in, IntPairCodec _out) {
        // Single-lane counterpart of the Margins processBlockFinal, with the same key check and
        // the same 32-step key order.
        if (!keyLoaded)
            throw new IllegalStateException(DEALLOCATED_MESSAGE);
        
        int x0 = _in.getFirst();
        int x1 = _in.getSecond();
        
        int[] sm0 = s[0];
        int[] sm1 = s[1];
        int[] sm2 = s[2];
        int[] sm3 = s[3];

        int t0;
        // keyWord0 to keyWord7 once, then keyWord7 down to keyWord0 three times; no flag shortens
        // this method.
        t0 = x0 + keyWord0;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord1;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        t0 = x0 + keyWord2;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        t0 = x1 + keyWord3;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);
        t0 = x0 + keyWord4;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord5;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x0 + keyWord6;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord7;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        // First downward pass, using keyWord7 again, now to change x1.
        t0 = x0 + keyWord7;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord6;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x0 + keyWord5;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord4;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x0 + keyWord3;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord2;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x0 + keyWord1;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord0;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        // Second downward pass, starting right after keyWord0 was used on x0.
        t0 = x0 + keyWord7;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord6;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x0 + keyWord5;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord4;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x0 + keyWord3;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord2;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x0 + keyWord1;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord0;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);       

        // Third and last downward pass.
        t0 = x0 + keyWord7;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord6;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x0 + keyWord5;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord4;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x0 + keyWord3;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord2;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x0 + keyWord1;
        x1 = x1 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        t0 = x1 + keyWord0;
        x0 = x0 ^ (sm3[t0 >>> 24] | sm2[(t0 >>> 16) & 0xFF]| sm1[(t0 >>> 8) & 0xFF] | sm0[t0 & 0xFF]);

        // Swapped like the other 32-step paths: first gets x1 and second gets x0.
        _out.setFirst(x1);
        _out.setSecond(x0);
    }

    /**
     * Returns the raw word even when keyLoaded is false, unlike getKey.
     */
    int getKeyWord0() {
        return keyWord0;
    }

    /**
     * Replaces one word without changing keyLoaded. After clear() the processing methods still
     * throw, and after setKey the other seven words keep their values.
     */
    void setKeyWord0(int keyWord0) {
        this.keyWord0 = keyWord0;
    }

    /**
     * Like the other word getters, it performs no flag check.
     */
    int getKeyWord1() {
        return keyWord1;
    }

    /**
     * Bypasses setKey's length check and byte packing; getKey afterwards returns the bytes of the
     * words as they now stand.
     */
    void setKeyWord1(int keyWord1) {
        this.keyWord1 = keyWord1;
    }

    int getKeyWord2() {
        return keyWord2;
    }

    void setKeyWord2(int keyWord2) {
        this.keyWord2 = keyWord2;
    }

    int getKeyWord3() {
        return keyWord3;
    }

    void setKeyWord3(int keyWord3) {
        this.keyWord3 = keyWord3;
    }

     /**
      * Same unchecked access as the other getters.
      */
     int getKeyWord4() {
        return keyWord4;
    }

    void setKeyWord4(int keyWord4) {
        this.keyWord4 = keyWord4;
    }

    int getKeyWord5() {
        return keyWord5;
    }

    void setKeyWord5(int keyWord5) {
        this.keyWord5 = keyWord5;
    }

    int getKeyWord6() {
        return keyWord6;
    }

    void setKeyWord6(int keyWord6) {
        this.keyWord6 = keyWord6;
    }

    int getKeyWord7() {
        return keyWord7;
    }

    /**
     * Last of the word setters. As with the others, the processing methods pick up the new value
     * on their next call because they read the fields directly.
     */
    void setKeyWord7(int keyWord7) {
        this.keyWord7 = keyWord7;
    }
}
