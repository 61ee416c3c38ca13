package com.melrinia.security.core;

public class FieldElement {
    private final int[] words;
    private int[] cachedWords;
    private boolean signFlag = false;
    private int paddedLength = 0;

    public FieldElement(int[] magnitude, int fieldSize, boolean sign) {
        // The magnitude must use exactly fieldSize bits; a leading zero bit or one extra bit is
        // rejected.
        if (MultiPrecisionMath.bitLength(magnitude) != fieldSize) {
            throw new IllegalArgumentException("wrong modus bit length");
        }

        // Rounds the word count up to an even number, so a 3-word magnitude is stored in 4 words
        // with the top word left zero.
        paddedLength = magnitude.length % 2 != 0 ? magnitude.length + 1 : magnitude.length;
        signFlag = sign;
        words = new int[paddedLength];
        IntArrays.copyInto(magnitude, words);
    }

    public byte[] toBytes() {
        return IntArrays.wordsToBytes(words, IntArrays.usedWordCount(words) * 4);
    }

    int[] getWords() {
        return words;
    }

    /**
     * Requires setCachedWords to have been called first; cachedWords starts out null.
     */
    public byte[] toCachedBytes() {
        return IntArrays.wordsToBytes(cachedWords, IntArrays.usedWordCount(cachedWords) * 4);
    }

    int[] getCachedWords() {
        return cachedWords;
    }

    void setCachedWords(int[] source) {
        cachedWords = IntArrays.copyOf(source);
    }

    public boolean isSignFlag() {
        return signFlag;
    }

    public int getPaddedLength() {
        return paddedLength;
    }
}
