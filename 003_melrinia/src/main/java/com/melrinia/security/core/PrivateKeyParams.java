package com.melrinia.security.core;

public final class PrivateKeyParams extends FieldElement {
    /**
     * Constructor
     *
     * @param modulusBytes        BigEndian digital modulus representation, of arbitrary length.
     * @param modulusBitLength    bit length of the modulus
     * @param secretExponentBytes BigEndian secret exponent representation.
     */
    public PrivateKeyParams(byte[] modulusBytes, int modulusBitLength, byte[] secretExponentBytes) {
        // Only whole 4-byte groups are converted, so the modulus byte length should be a multiple
        // of 4.
        super(Utils.fromByteArray(modulusBytes, modulusBytes.length / 4), modulusBitLength, false);

        // convert exponent to words of the padded modulus length
        setCachedWords(Utils.fromByteArray(secretExponentBytes, getPaddedLength()));
    }

    PrivateKeyParams(int[] modulusWords, int modulusBitLength, int[] secretExponentWords) {
        super(modulusWords, modulusBitLength, false);

        setCachedWords(Utils.copy(secretExponentWords));
    }
}
