package com.melrinia.security.core;

/**
 * The class represents domain parameters for elliptic curve cryptography.
 *
 */
class CurveParams {


    /**
     * Returns finite field order.
     * @return Finite field order
     */
    final int[] getPrimeWords() {
        return prime;
    }

    /**
     * Returns curve parameter a.
     * @return Curve parameter
     */
    final int[] getCoeffAWords() {
        return coeffA;
    }

    /**
     * Returns curve parameter b.
     * @return Curve parameter
     */
    final int[] getCoeffBWords() {
        return coeffB;
    }

    /** Size of underlied finite field in 32-bit words. */
    private final int wordCount;
    /** Finite field order. */
    private final int[] prime;
    /** Curve parameter a. */
    private final int[] coeffA;
    /** Curve parameter b. */
    private final int[] coeffB;
    /** Curve point order. */
    private final int[] order;


    /**
     * Returns size of underlied finite field in 32-bit words.
     * @return Size of underlied finite field in 32-bit words.
     */
    final int getWordCount() {
        return wordCount;
    }

    /**
     * Returns curve point order.
     * @return Curve point order
     */
    final int[] getOrderWords() {
        return order;
    }

    /**
     * The parameters are big-endian bytes, each widened to at least wordCount words.
     */
    CurveParams(byte[] prime, byte[] coeffA, byte[] coeffB,
                byte[] order, int wordCount) {

        this.wordCount = wordCount;
        this.prime = Utils.fromByteArray(prime, wordCount);
        this.order = Utils.fromByteArray(order, wordCount);
        this.coeffA = Utils.fromByteArray(coeffA, wordCount);
        this.coeffB = Utils.fromByteArray(coeffB, wordCount);
    }

    /**
     * Shares the arrays with the source rather than copying them.
     */
    CurveParams(CurveParams params) {
        this.wordCount = params.wordCount;
        this.prime = params.prime;
        this.order = params.order;
        this.coeffA = params.coeffA;
        this.coeffB = params.coeffB;
    }

    @Override
    public int hashCode() {
        // Hashes the order only, which agrees with equals because equal parameters have equal
        // orders.
        return MultiPrecisionMath.hashCode(order);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof CurveParams)) {
            return false;
        }

        CurveParams params = (CurveParams) obj;

        if (!MultiPrecisionMath.equals(this.coeffA, params.coeffA)) {
            return false;
        }
        if (!MultiPrecisionMath.equals(this.coeffB, params.coeffB)) {
            return false;
        }
        if (!MultiPrecisionMath.equals(this.prime, params.prime)) {
            return false;
        }
        if (!MultiPrecisionMath.equals(this.order, params.order)) {
            return false;
        }

        return true;
    }


    /**
     * The method calculates cofactor.
     *
     * @return the value of cofactor.
     */
    public int[] getCofactor() {
        // Computes, for example, 2*floor(sqrt(p)) + 1 + p, the upper bound on point count, with
        // the carries gathered into sqr, and then divides it by the order.
        MultiPrecisionMath ari = new MultiPrecisionMath(wordCount);
        int[] ret = new int[wordCount];
        int[] tmp;

        tmp = new int[wordCount << 1];
        ari.sqrt(prime, ret);
        int sqr = ari.addInto(ret, ret, ret);
        sqr += ari.addInto(ret, ari.getOneVec(), ret);
        sqr += ari.addInto(ret, prime, ret);

        System.arraycopy(ret, 0, tmp, wordCount, wordCount);
        // The carry is placed in the word just above the sum's most significant word in the
        // double-length buffer.
        tmp[wordCount - 1] = sqr;
        ari.divideWords(tmp, order, tmp, null);
        // Keeps the low half of tmp, which is assumed to hold the quotient after divide.
        System.arraycopy(tmp, wordCount, ret, 0, wordCount);
        return ret;
    }


    /**
     * Returns finite field order.
     * @return Finite field order
     */
    public byte[] getP() {
        return Utils.toByteArray(prime, wordCount << 2);
    }

    /**
     * Returns curve parameter a.
     * @return Curve parameter
     */
    public byte[] getA() {
        return Utils.toByteArray(coeffA, wordCount << 2);
    }

    /**
     * Returns curve parameter b.
     * @return Curve parameter
     */
    public byte[] getB() {
        return Utils.toByteArray(coeffB, wordCount << 2);
    }

    /**
     * Returns curve point order.
     * @return Curve Point order
     */
    public byte[] getQ() {
        return Utils.toByteArray(order, wordCount << 2);
    }

}
