package com.melrinia.security.core;

/**
 * A GOST 28147-89 S-box parameter set, held as 003's {@link SBox}: DEFAULT_1 is the
 * GOST R 34.11-94 test set, DEFAULT_2 the 28147 test set, DEFAULT_3..6 CryptoPro A..D,
 * DEFAULT_7 the CryptoPro 34.11 hash set, DEFAULT_8 the DSTU 4145 default set.
 */
public final class GOST28147CipherParams {
    public static final GOST28147CipherParams DEFAULT_1 = new GOST28147CipherParams(SBox.sBox1);
    public static final GOST28147CipherParams DEFAULT_2 = new GOST28147CipherParams(SBox.sBox2);
    public static final GOST28147CipherParams DEFAULT_3 = new GOST28147CipherParams(SBox.sBox3);
    public static final GOST28147CipherParams DEFAULT_4 = new GOST28147CipherParams(SBox.sBox4);
    public static final GOST28147CipherParams DEFAULT_5 = new GOST28147CipherParams(SBox.sBox5);
    public static final GOST28147CipherParams DEFAULT_6 = new GOST28147CipherParams(SBox.sBox6);
    public static final GOST28147CipherParams DEFAULT_7 = new GOST28147CipherParams(SBox.sBox7);
    public static final GOST28147CipherParams DEFAULT_8 = new GOST28147CipherParams(SBox.sBox8);

    private final SBox sBox;

    private GOST28147CipherParams(SBox sBox) {
        this.sBox = sBox;
    }

    /** The parameter set of an 8x16 S-box. */
    public static GOST28147CipherParams getParams(byte[][] sBox) {
        return new GOST28147CipherParams(SBox.fromRows(sBox));
    }

    public byte[][] getSBox() {
        return sBox.toRows();
    }

    /** The S-box as the lookup tables the block functions take. */
    public int[][] getExpandedSBox() {
        return sBox.buildLookupTables();
    }

    final SBox toSBox() {
        return sBox;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GOST28147CipherParams && sBox.equals(((GOST28147CipherParams) obj).sBox);
    }

    @Override
    public int hashCode() {
        return sBox.hashCode();
    }
}
