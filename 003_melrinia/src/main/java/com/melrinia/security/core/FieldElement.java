/*
 * Holds a multi-word magnitude whose bit length must equal the given field size, along with a sign
 * flag and a second word array that is set later through setCachedWords. Both arrays can be
 * exported as bytes.
 */
package com.melrinia.security.core;

public class FieldElement {
    private final int[] words;
    private int[] cachedWords;
    private boolean signFlag = false;
    private int paddedLength = 0;

    public FieldElement(int[] magnitude, int fieldSize, boolean sign) {
        if (MultiPrecisionMath.bitLength(magnitude) != fieldSize) {
            throw new IllegalArgumentException("wrong modus bit length");
        }

        // The word count is rounded up to an even number; for example, 5 words give a padded
        // length of 6, with the top word left zero.
        paddedLength = magnitude.length % 2 != 0 ? magnitude.length + 1 : magnitude.length;
        signFlag = sign;
        words = new int[paddedLength];
        Utils.copy(magnitude, words);
    }

    public byte[] toBytes() {
        return Utils.toByteArray(words, Utils.wordLength(words) * 4);
    }

    int[] getWords() {
        return words;
    }

    public byte[] toCachedBytes() {
        return Utils.toByteArray(cachedWords, Utils.wordLength(cachedWords) * 4);
    }

    int[] getCachedWords() {
        return cachedWords;
    }

    void setCachedWords(int[] source) {
        cachedWords = Utils.copy(source);
    }

    public boolean isSignFlag() {
        return signFlag;
    }

    public int getPaddedLength() {
        return paddedLength;
    }
}
