/*
 * Stores an RSA private key as the modulus and exponent held by FieldElement plus six CRT word
 * arrays. The byte constructors convert each value with Utils.fromByteArray, giving crtP the
 * padded length and the rest half of it. The shortest byte constructor derives crtDq, crtQInv and
 * crtPInv from p, q and dP with MultiPrecisionMath and MontgomeryField. The package constructor
 * takes int arrays through Utils.copy. Byte getters convert the arrays back to bytes, and package
 * getters return the arrays themselves.
 */
package com.melrinia.security.core;

/**
 * Implements RSA private key object.
 */

public final class PrivateKeyData extends FieldElement {

    private int[] crtP;
    private int[] crtQ;
    private int[] crtDp;
    private int[] crtDq;
    private int[] crtQInv;
    private int[] crtPInv;

    public PrivateKeyData(byte[] modulus, int exponent, byte[] p, byte[] q, byte[] dP, byte[] dQ, byte[] qInv, byte[] pInv) {
        // The modulus word count is modulus.length / 4, rounded down, and the padded length and
        // digitsLevel follow from it.
        super(Utils.fromByteArray(modulus, modulus.length / 4), exponent, true);
        int digitsLevel = getPaddedLength() >>> 1;
        crtP = Utils.fromByteArray(p, getPaddedLength());
        crtQ = Utils.fromByteArray(q, digitsLevel);
        crtDp = Utils.fromByteArray(dP, digitsLevel);
        crtDq = Utils.fromByteArray(dQ, digitsLevel);
        crtQInv = Utils.fromByteArray(qInv, digitsLevel);
        crtPInv = Utils.fromByteArray(pInv, digitsLevel);
    }

    /**
     * Производит расчет дополнительных CRT параметров на основе стандартных.
     */
    public PrivateKeyData(byte[] modulus, int exponent, byte[] p, byte[] q, byte[] dP) {
        super(Utils.fromByteArray(modulus, modulus.length / 4), exponent, true);
        int digitsLevel = getPaddedLength() >>> 1;
        crtP = Utils.fromByteArray(p, getPaddedLength());
        crtQ = Utils.fromByteArray(q, digitsLevel);
        crtDp = Utils.fromByteArray(dP, digitsLevel);

        // These three start as zeroed digitsLevel-word arrays and are filled by the arithmetic
        // below.
        crtDq = new int[digitsLevel];
        crtQInv = new int[digitsLevel];
        crtPInv = new int[digitsLevel];

        int[] kValue = new int[getPaddedLength()];
        int[] qminusOne = new int[digitsLevel];
        int[] pminusOne = new int[digitsLevel];

        MultiPrecisionMath math = new MultiPrecisionMath(digitsLevel);
        math.subtractInto(crtQ, math.getOneVec(), qminusOne);
        math.subtractInto(crtDp, math.getOneVec(), pminusOne);

        math.multiplyWords(qminusOne, pminusOne, kValue);
        math.divideWords(crtP, qminusOne, null, crtDq);
        math.divideWords(crtP, pminusOne, null, crtQInv);

        // The field is built over crtQ, so crtPInv receives the inverse of crtDp modulo crtQ.
        MontgomeryField field = new MontgomeryField(crtQ);
        field.modInverse(crtDp, crtPInv);
    }

    PrivateKeyData(int[] modulusValues, int exponentValue, int[] p, int[] q, int[] dP, int[] dQ, int[] qInv, int[] pInv) {
        super(modulusValues, exponentValue, true);
        this.crtP = Utils.copy(p);
        this.crtQ = Utils.copy(q);
        this.crtDp = Utils.copy(dP);
        this.crtDq = Utils.copy(dQ);
        this.crtQInv = Utils.copy(qInv);
        this.crtPInv = Utils.copy(pInv);
    }

    public final byte[] getCrtP() {
        // Output length is the word length of crtP from Utils.wordLength, times four bytes.
        return Utils.toByteArray(crtP, Utils.wordLength(crtP) * 4);
    }

    public final byte[] getCrtQ() {
        return Utils.toByteArray(crtQ, Utils.wordLength(crtQ) * 4);
    }

    public final byte[] getCrtDp() {
        return Utils.toByteArray(crtDp, Utils.wordLength(crtDp) * 4);
    }

    public final byte[] getCrtDq() {
        // crtDq and crtQInv are sized by the word length of crtQ rather than by their own.
        return Utils.toByteArray(crtDq, Utils.wordLength(crtQ) * 4);
    }

    public final byte[] getCrtQInv() {
        return Utils.toByteArray(crtQInv, Utils.wordLength(crtQ) * 4);
    }

    public final byte[] getCrtPInv() {
        return Utils.toByteArray(crtPInv, Utils.wordLength(crtPInv) * 4);
    }

    final int[] getCrtQValues() {
        // Returns the stored array itself, so changes made by the caller alter this key.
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
