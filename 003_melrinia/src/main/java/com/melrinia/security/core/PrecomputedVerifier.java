/*
 * Holds a public value y with its domain parameters, checks it, and can keep a window table of y
 * for faster exponentiation. The public constructor range-checks y against the modulus; the
 * package constructor takes y as given. checkValid raises y to the group order modulo the modulus
 * with a MontgomeryField and tests whether the result is 1. The table is built by precompute or
 * loaded by setPrecomputed, and every method that touches it is synchronized.
 */
package com.melrinia.security.core;

public final class PrecomputedVerifier {
    private final Gost3410DomainParams publicKey;
    private final int[] yValue;
    private int[][] precomputed;

    public PrecomputedVerifier(Gost3410DomainParams publicKey, byte[] bytes) {
        int[] modulus = publicKey.getModulusWords();
        int[] temp = Utils.fromByteArray(bytes, modulus.length);
        // Rejects y with bit length 0 or 1, byte input longer than the modulus words allow, and y
        // not below the modulus.
        if (MultiPrecisionMath.bitLength(temp) <= 1 ||
                (Utils.byteLength(bytes) > 4 * Utils.wordLength(modulus) ||
                        MultiPrecisionMath.compareMagnitude(temp, modulus) >= 0
                )) {
            throw new IllegalArgumentException("condition 1 < y < p is not met");
        }
        this.publicKey = publicKey;
        yValue = temp;
    }

    /**
     * Skips the range checks and stores y as given.
     */
    PrecomputedVerifier(Gost3410DomainParams publicKey, int[] y) {
        this.publicKey = publicKey;
        this.yValue = y;
    }


    public final boolean checkValid() {

        MontgomeryField field = new MontgomeryField(publicKey.getModulusWords());
        int[] temp = new int[8 * 4];
        // Writes y raised to the order, modulo the modulus, into a fixed 32-word buffer; the key
        // counts as valid only when the result has bit length 1, that is, equals 1.
        field.modPow(yValue, publicKey.getOrderWords(), temp);
        if (MultiPrecisionMath.bitLength(temp) == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the public key value.
     *
     * @return public key value as bytes
     */
    public final byte[] getValueBytes() {
        return Utils.toByteArray(yValue, Utils.wordLength(publicKey.getModulusWords()) * 4);
    }


    public final Gost3410DomainParams getPublicKey() {
        return publicKey;
    }

    public final synchronized void precompute(int expansionPower) {
        int w = Utils.getWidthByOptLevel(expansionPower);
        // A window width of 0 from the level clears the table instead of building one.
        if (w == 0) {
            precomputed = null;
            return;
        }
        MontgomeryField field = new MontgomeryField(publicKey.getModulusWords(), 2);
        int[] temp = new int[8 * 4];
        // The table is built from y in Montgomery form, not from y itself.
        field.toMontgomery(yValue, temp);
        precomputed = field.precomputeWindows(temp, w);
    }


    public final synchronized void setPrecomputed(byte[] base) {
        // A null argument clears the table; otherwise the bytes are unpacked against the modulus
        // words.
        if (base != null) {
            precomputed = (new MontgomeryField(publicKey.getModulusWords(), 2)).unpackTable(base);
        } else {
            precomputed = null;
        }
    }

    public final synchronized byte[] getPrecomputedBytes() {
        if (precomputed != null) {
            return MontgomeryField.packTable(publicKey.getModulusWords(), precomputed);
        } else {
            return null;
        }
    }

    final int[] getValue() {
        return yValue;
    }

    final synchronized int[][] getPrecomputedTable() {
        return precomputed;
    }
}
