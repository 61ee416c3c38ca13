package com.melrinia.security.core;

/**
 * Implements RSA private key object.
 */

public final class PrivateKeyData extends KeyParamsBase {

    private int[] crtP;
    private int[] crtQ;
    private int[] crtDp;
    private int[] crtDq;
    private int[] crtQInv;
    private int[] crtPInv;

    /**
     * Takes the full set of CRT values as big-endian byte arrays.
     */
    public PrivateKeyData(byte[] modulus, int exponent, byte[] p, byte[] q, byte[] dP, byte[] dQ, byte[] qInv, byte[] pInv) {
        // The modulus is read as modulus.length / 4 words. That word count sets digitsLevel, half
        // its size, which is used for most CRT components.
        super(IntArrays.fromBytes(modulus, modulus.length / 4), exponent, true);
        int digitsLevel = getWordCount() >>> 1;
        crtP = IntArrays.fromBytes(p, getWordCount());
        crtQ = IntArrays.fromBytes(q, digitsLevel);
        crtDp = IntArrays.fromBytes(dP, digitsLevel);
        crtDq = IntArrays.fromBytes(dQ, digitsLevel);
        crtQInv = IntArrays.fromBytes(qInv, digitsLevel);
        crtPInv = IntArrays.fromBytes(pInv, digitsLevel);
    }

    /**
     * Производит расчет дополнительных CRT параметров на основе стандартных.
     */
    public PrivateKeyData(byte[] modulus, int exponent, byte[] p, byte[] q, byte[] dP) {
        super(IntArrays.fromBytes(modulus, modulus.length / 4), exponent, true);
        int digitsLevel = getWordCount() >>> 1;
        crtP = IntArrays.fromBytes(p, getWordCount());
        crtQ = IntArrays.fromBytes(q, digitsLevel);
        crtDp = IntArrays.fromBytes(dP, digitsLevel);

        crtDq = new int[digitsLevel];
        crtQInv = new int[digitsLevel];
        crtPInv = new int[digitsLevel];

        int[] kValue = new int[getWordCount()];
        int[] qminusOne = new int[digitsLevel];
        int[] pminusOne = new int[digitsLevel];

        MultiPrecisionMath math = new MultiPrecisionMath(digitsLevel);
        math.subtractInto(crtQ, math.getOneVec(), qminusOne);
        math.subtractInto(crtDp, math.getOneVec(), pminusOne);

        math.multiplyWords(qminusOne, pminusOne, kValue);
        math.divideWords(crtP, qminusOne, null, crtDq);
        math.divideWords(crtP, pminusOne, null, crtQInv);

        MontgomeryField field = new MontgomeryField(crtQ);
        field.modInverse(crtDp, crtPInv);
    }

    /**
     * Copies every array, so later changes to the caller's arrays do not reach this key.
     */
    PrivateKeyData(int[] modulusValues, int exponentValue, int[] p, int[] q, int[] dP, int[] dQ, int[] qInv, int[] pInv) {
        super(modulusValues, exponentValue, true);
        this.crtP = IntArrays.copyOf(p);
        this.crtQ = IntArrays.copyOf(q);
        this.crtDp = IntArrays.copyOf(dP);
        this.crtDq = IntArrays.copyOf(dQ);
        this.crtQInv = IntArrays.copyOf(qInv);
        this.crtPInv = IntArrays.copyOf(pInv);
    }

    /**
     * Byte getters trim the output to the value's word length times four.
     */
    public final byte[] getCrtP() {
        return IntArrays.toBytes(crtP, IntArrays.wordLength(crtP) * 4);
    }

    public final byte[] getCrtQ() {
        return IntArrays.toBytes(crtQ, IntArrays.wordLength(crtQ) * 4);
    }

    public final byte[] getCrtDp() {
        return IntArrays.toBytes(crtDp, IntArrays.wordLength(crtDp) * 4);
    }

    public final byte[] getCrtDq() {
        return IntArrays.toBytes(crtDq, IntArrays.wordLength(crtQ) * 4);
    }

    public final byte[] getCrtQInv() {
        return IntArrays.toBytes(crtQInv, IntArrays.wordLength(crtQ) * 4);
    }

    public final byte[] getCrtPInv() {
        return IntArrays.toBytes(crtPInv, IntArrays.wordLength(crtPInv) * 4);
    }

    /**
     * Package getters return the internal arrays without copying; callers must not modify them.
     */
    final int[] getCrtQValues() {
        return crtQ;
    }

    final int[] getCrtDpValues() {
        return crtDp;
    }

    final int[] getCrtDqValues() {
        return crtDq;
    }

    final int[] getCrtQInvValues() {
        return crtQInv;
    }

    final int[] getCrtPInvValues() {
        return crtPInv;
    }
}
