/*
 * Implements a 64-bit block cipher of the GOST 28147-89 kind. A 32-byte key is split into eight
 * 32-bit round keys, and each round adds a round key, substitutes through S-boxes, rotates left by
 * 11 and XORs the result into the other half. The constructor turns the eight 4-bit S-boxes into
 * two 65536-entry tables, cached per parameter set. setKey must run before processBlock because it
 * picks the round-key order. One instance reuses a block buffer, so calls on it must not overlap.
 */
package com.melrinia.security;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.gost.ByteUtils;

import java.util.Hashtable;

class BlockCipherCore {
    /**
     * In mode 0 the keys run 0..7 three times and then 7..0. Mode 1 runs 0..7 once and then 7..0
     * three times, the exact reverse order. Mode 2 runs 16 rounds of 0..7.
     */
    private final byte[] roundKeyOrderEncrypt = {0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 7, 6, 5, 4, 3, 2, 1, 0};
    private final byte[] roundKeyOrderReverse = {0, 1, 2, 3, 4, 5, 6, 7, 7, 6, 5, 4, 3, 2, 1, 0, 7, 6, 5, 4, 3, 2, 1, 0, 7, 6, 5, 4, 3, 2, 1, 0};
    private final byte[] roundKeyOrderSimple = {0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7};
    private int[] roundKeys;
    private byte[] roundKeyOrder;
    private int[] blockBuffer;
    static final int sboxCount = 2;
    /**
     * Keyed by GOST28147CipherParams equality. Entries are never removed, and instances built from equal
     * settings share one set of tables.
     */
    private static final Hashtable sboxCache = new Hashtable();
    private char[][] sboxTables;

    public BlockCipherCore(GOST28147CipherParams sbox) {
        this.roundKeys = new int[8];
        this.blockBuffer = new int[2];
        if (sbox == null) {
            throw new IllegalArgumentException("null param");
        }
        this.sboxTables = buildSboxTables(sbox);
    }


    public void setKey(int mode, byte[] key) {
        switch (mode) {
            case 0:
                this.roundKeyOrder = this.roundKeyOrderEncrypt;
                break;
            case 1:
                this.roundKeyOrder = this.roundKeyOrderReverse;
                break;
            case 2:
                this.roundKeyOrder = this.roundKeyOrderSimple;
                break;
            default:
                throw new IllegalArgumentException("invalid mode: " + mode);
        }
        if (key.length != 32) {
            throw new IllegalArgumentException(
                    "invalid key length: " + key.length);
        }
        for (int i = 0; i < this.roundKeys.length; i++) {
            this.roundKeys[i] = ByteUtils.readIntLE(key, i << 2);
        }
    }


    void processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        blockBuffer[0] = ByteUtils.readIntLE(in, inOff);
        blockBuffer[1] = ByteUtils.readIntLE(in, inOff+4);
        cryptRound(blockBuffer, blockBuffer);
        ByteUtils.writeIntLE(blockBuffer[0], out, outOff);
        ByteUtils.writeIntLE(blockBuffer[1], out, outOff + 4);
    }


    /**
     * Each iteration adds modulo 2^32, looks up the low and high 16 bits in the two tables,
     * rotates left by 11, XORs into n2 and swaps the halves. The output is stored with its halves
     * exchanged, which undoes the swap after the final round.
     */
    void cryptRound(int[] inBlock, int[] outBlock) {
        int N1, N2, NP; 
        int n1 = inBlock[0];
        int n2 = inBlock[1];
        for (int i = 0; i < this.roundKeyOrder.length; i++) {
            NP = n1 + this.roundKeys[this.roundKeyOrder[i]];
            N2 = this.sboxTables[0][(NP & 0x0000FFFF)] |
                    (this.sboxTables[1][(NP & 0xFFFF0000) >>> 16] << 16);
            N1 = (N2 << 11 | N2 >>> 21);
            N1 = n2 ^ N1;
            n2 = n1;
            n1 = N1;
        }
        outBlock[0] = n2;
        outBlock[1] = n1;
    }


    private static char[][] buildSboxTables(GOST28147CipherParams tmplt)
            throws IllegalArgumentException {

        char[][] tables = (char[][]) sboxCache.get(tmplt);
        if (tables != null) {
            return tables;
        }

        // Table t packs S-boxes 4t..4t+3. For i = 0x1234 in table 0, the nibbles from high to low
        // are sblocks[3][1], sblocks[2][2], sblocks[1][3] and sblocks[0][4].
        tables = new char[sboxCount][0x10000];

        byte[][] sblocks = tmplt.getSBox();

        for (int t = 0; t < sboxCount; t++) {
            int sidx = t << 2;
            for (int i = 0; i < 0x10000; i++) {
                tables[t][i] = (char) ((sblocks[sidx + 3][(i & 0xF000) >> 12] << 12) |
                        (sblocks[sidx + 2][(i & 0x0F00) >> 8] << 8) |
                        (sblocks[sidx + 1][(i & 0x00F0) >> 4] << 4) |
                        (sblocks[sidx][(i & 0x000F)]));
            }
        }

        sboxCache.put(tmplt, tables);
        return tables;
    }
}
