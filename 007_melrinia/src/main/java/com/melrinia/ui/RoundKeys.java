package com.melrinia.ui;

import com.melrinia.security.core.MultiPrecisionMath;

/**
 * Набор из четырёх ключей, хранимых в виде массивов целых.
 */
class RoundKeys {
    private final int[] firstWords;

    private final int[] fourthWords;

    private final int[] secondWords;

    private final int[] thirdWords;

    private final int wordCount;

    /**
     * Создаёт набор ключей из четырёх байтовых массивов. Байтовые массивы переводятся в массивы
     * целых.
     *
     * @param majikBuffer1
     *            - первый ключ
     * @param majikBuffer2
     *            - второй ключ
     * @param majikBuffer3
     *            - третий ключ
     * @param majikBuffer4
     *            - четвёртый ключ
     * @param wordCount
     *            - длина преобразуемых массивов
     */
    RoundKeys(byte[] majikBuffer1, byte[] majikBuffer2, byte[] majikBuffer3, byte[] majikBuffer4, int wordCount) {
        this.wordCount = wordCount;
        // Every key is converted to wordCount words, so all four arrays share that length.
        firstWords = ByteCodec2.bytesToInts(majikBuffer1, wordCount);
        fourthWords = ByteCodec2.bytesToInts(majikBuffer4, wordCount);
        secondWords = ByteCodec2.bytesToInts(majikBuffer2, wordCount);
        thirdWords = ByteCodec2.bytesToInts(majikBuffer3, wordCount);
    }

    /**
     * Создаёт копию объекта.
     *
     * @param roundKeys
     *            - копируемый набор ключей
     */
    RoundKeys(RoundKeys roundKeys) {
        // The copy shares the source's arrays rather than duplicating them, so changes through one
        // object show in the other.
        wordCount = roundKeys.getWordCount();
        firstWords = roundKeys.getFirstWords();
        fourthWords = roundKeys.getFourthWords();
        secondWords = roundKeys.getSecondWords();
        thirdWords = roundKeys.getThirdWords();
    }

    @Override
    public int hashCode() {
        // Hashes the fourth key only; objects equal by all four keys always have equal hashes.
        return MultiPrecisionMath.hashCode(fourthWords);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof RoundKeys)) {
            return false;
        }
        RoundKeys roundKeys = (RoundKeys) object;
        if (!MultiPrecisionMath.equals(secondWords, roundKeys.secondWords)) {
            return false;
        }
        if (!MultiPrecisionMath.equals(thirdWords, roundKeys.thirdWords)) {
            return false;
        }
        if (!MultiPrecisionMath.equals(firstWords, roundKeys.firstWords)) {
            return false;
        }
        if (!MultiPrecisionMath.equals(fourthWords, roundKeys.fourthWords)) {
            return false;
        }
        return true;
    }

    int[] getFirstWords() {
        return firstWords;
    }

    int[] getSecondWords() {
        return secondWords;
    }

    int[] getThirdWords() {
        return thirdWords;
    }

    int[] getFourthWords() {
        return fourthWords;
    }

    int getWordCount() {
        return wordCount;
    }

    /**
     * Вычисляет производное значение из первого и четвёртого ключей.
     *
     * @return результат вычисления в виде массива целых длиной wordCount.
     */
    public int[] deriveSubkeys() {
        // The first key is shifted into firstKey, then three products are accumulated into it and
        // their carries summed.
        BigNat aNat = new BigNat(wordCount);
        int[] firstKey = new int[wordCount];
        aNat.shiftLeft(this.getFirstWords(), firstKey);
        int[] result = new int[wordCount * 2];
        int carry = aNat.mulAccumulate(firstKey, firstKey, firstKey) + aNat
                .mulAccumulate(firstKey, aNat.getModulus(), firstKey) + aNat
                .mulAccumulate(firstKey, this.getFirstWords(), firstKey);
        // The accumulated value goes into the upper half of a 2*wordCount buffer, and the summed
        // carry is stored in the last word of the lower half before multiplying by the fourth key.
        System.arraycopy(firstKey, 0, result, wordCount, wordCount);
        result[wordCount - 1] = carry;
        aNat.modMultiply(result, this.getFourthWords(), result, null);
        // Only the upper wordCount words of the product are returned.
        System.arraycopy(result, wordCount, firstKey, 0, wordCount);
        return firstKey;
    }

    /**
     * Возвращает первый ключ в виде массива байтов
     *
     * @return первый ключ в виде массива байтов
     */
    public byte[] getFirstBytes() {
        // Each word yields four bytes, so a key of wordCount words gives wordCount*4 bytes.
        return ByteCodec2.intsToBytes(firstWords, wordCount * 4);
    }

    /**
     * Возвращает второй ключ в виде массива байтов
     *
     * @return второй ключ в виде массива байтов
     */
    public byte[] getSecondBytes() {
        return ByteCodec2.intsToBytes(secondWords, wordCount * 4);
    }

    /**
     * Возвращает третий ключ в виде массива байтов
     *
     * @return третий ключ в виде массива байтов
     */
    public byte[] getThirdBytes() {
        return ByteCodec2.intsToBytes(thirdWords, wordCount * 4);
    }

    /**
     * Возвращает четвертый ключ в виде массива байтов
     *
     * @return четвертый ключ в виде массива байтов
     */
    public byte[] getFourthBytes() {
        return ByteCodec2.intsToBytes(fourthWords, wordCount * 4);
    }
}
