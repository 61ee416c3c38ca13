package com.melrinia.security;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.ui.ParamCodec;

import java.util.Hashtable;

/**
 * Block cipher encryption. Implemented in
 * T-table approach with separated rounds ciphering
 */
final class BlockCipher {
	// permutation for encryption rounds
    private final byte permA[] = {
		0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7,
		0, 1, 2, 3, 4, 5, 6, 7, 7, 6, 5, 4, 3, 2, 1, 0 };
    
    // permutation for decryption rounds
    private final byte permB[] = {
		0, 1, 2, 3, 4, 5, 6, 7, 7, 6, 5, 4, 3, 2, 1, 0,
		7, 6, 5, 4, 3, 2, 1, 0, 7, 6, 5, 4, 3, 2, 1, 0 };
  
    // permutation for 16 rounds
    private final byte permC[] = {
		0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7 };

    // T-table itself
	private char tables[][];
	
    // elaborated key
	private int subKeys[] = new int[8];
	
	// current permutation scheme
	private byte permRound[];
	
	// holder for token's T-tables (per token configuration)
	private static final Hashtable tableCache = new Hashtable();
	
	/**
	 * Constructs cipher for token configuration
	 * @param otk token's configuration
	 */
    public BlockCipher(GOST28147CipherParams otk) {
        // A null otk would otherwise fail inside the cache lookup, because Hashtable rejects null
        // keys.
        if(otk == null)
        	throw new IllegalArgumentException("null param");

        // Tables come from a static cache keyed by otk, so instances with equal configurations
        // share the same arrays.
        tables = buildTables(otk);
    }

    /**
     * Initializes cipher key; rounds always use the encryption order
     * @param mode cipher mode
     * @param key 32-byte key
     */
    public final void setKey(int mode, byte[] key) {
        // The mode argument is not read; every key runs the 32-step permA order.
        permRound = permA;
        if(key.length != 32)
        	throw new IllegalArgumentException("invalid key length: " + key.length);
        // Subkey i is bytes 4i..4i+3 read little-endian, so key bytes 0..3 give subKeys[0].
        for(int i = 0; i < 8; i++)
        	subKeys[i] = ParamCodec.readIntLE(key, i << 2);
    }

    /**
     * Encrypts block
     * @param from bytes to be encrypted
     * @param to bytes with ciphertext
     */
    final void encryptBlock(int[] from, int[] to) {
        int n1 = from[0];
        int n2 = from[1];
        for(int i = 0; i < permRound.length; i++) {
            // The sum wraps modulo 2^32 through int overflow.
            int k1 = n1 + subKeys[permRound[i]];
            // Two 16-bit lookups replace eight 4-bit S-box substitutions: table 0 covers the low
            // half, table 1 the high half.
            int l = tables[0][k1 & 0xFFFF];
            int d = tables[1][k1 >>> 16];
            int k2 = d << 16 | l;
            // Rotate left by 11 bits.
            k2 = k2 << 11 | k2 >>> 21;
            k2 ^= n2;
            n2 = n1;
            n1 = k2;
        }
        // The halves are written back swapped.
        to[0] = n2;
        to[1] = n1;
    }

    /**
     * Returns precomputed T-tables for token
     * @param otk token configuration
     * @return precomputed T-tables
     */
    private static char[][] buildTables(GOST28147CipherParams otk) {
        // check cache for cipher T-tables
    	char[][] tables;
    	// Lookup depends on the equals and hashCode of otk.
    	if((tables = (char[][]) tableCache.get(otk)) != null)
    		return tables;
    	
    	// build tables if absent
        tables = new char[2][65536];
        
        // get token's sboxes
        byte[][] sboxes = otk.getSBox();
        
        for(int mask32 = 0; mask32 < 2; mask32++) {
            // i is 0 for table 0, so it uses S-boxes 0..3, and 4 for table 1, so it uses S-boxes
            // 4..7.
            int i = mask32 << 2;
            // Each nibble goes through its own S-box and stays in place. For example, index 0x1234
            // becomes sboxes[i+3][1]<<12 | sboxes[i+2][2]<<8 | sboxes[i+1][3]<<4 | sboxes[i][4].
            for(int index = 0; index < 65536; index++)
                tables[mask32][index] = (char) (sboxes[i + 3][(index & 0xf000) >> 12] << 12
                        | sboxes[i + 2][(index & 0xf00) >> 8] << 8
                        | sboxes[i + 1][(index & 0xf0) >> 4] << 4 
                        | sboxes[i][index & 0xf]);
        }
        
        // save cache table
        tableCache.put(otk, tables);

        return tables;
    }
}
