/*
 * Holds four equal-length multi-word integers, A, B, C and D, decoded from bytes, and encodes each
 * back to bytes. Equality compares all four arrays, while the hash uses only D, so equal objects
 * still have equal hashes. computeCofactor builds 3A+1 from A and then divides by D. The getters
 * and the copy constructor share the arrays instead of copying them.
 */
package com.melrinia.security.core;

class IntArrayQuadruple {
    private final int[] limbsA;
    private final int[] limbsB;
    private final int[] limbsC;
    private final int[] limbsD;
    /**
     * Word count of every limb array; each encoder writes four bytes per word, so 8 words give 32
     * bytes.
     */
    private final int length;

    IntArrayQuadruple(byte[] a, byte[] b, byte[] c, byte[] d, int wordLength) {
        this.length = wordLength;
        this.limbsA = Utils.fromByteArray(a, wordLength);
        this.limbsD = Utils.fromByteArray(d, wordLength);
        this.limbsB = Utils.fromByteArray(b, wordLength);
        this.limbsC = Utils.fromByteArray(c, wordLength);
    }

    /**
     * Assigns the source's array references, so a change made through one object's getters shows
     * in the other.
     */
    IntArrayQuadruple(IntArrayQuadruple other) {
        this.length = other.length;
        this.limbsA = other.limbsA;
        this.limbsD = other.limbsD;
        this.limbsB = other.limbsB;
        this.limbsC = other.limbsC;
    }

    @Override
    public int hashCode() {
        // Only D feeds the hash; equals also requires equal D, so the equals/hashCode contract
        // holds.
        return MultiPrecisionMath.hashCode(this.limbsD);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof IntArrayQuadruple)) {
            return false;
        } else {
            IntArrayQuadruple other = (IntArrayQuadruple)obj;
            if (!MultiPrecisionMath.equals(this.limbsB, other.limbsB)) {
                return false;
            } else if (!MultiPrecisionMath.equals(this.limbsC, other.limbsC)) {
                return false;
            } else if (!MultiPrecisionMath.equals(this.limbsA, other.limbsA)) {
                return false;
            } else {
                return MultiPrecisionMath.equals(this.limbsD, other.limbsD);
            }
        }
    }

    final int[] getLimbsA() {
        return this.limbsA;
    }

    final int[] getLimbsB() {
        return this.limbsB;
    }

    final int[] getLimbsC() {
        return this.limbsC;
    }

    final int[] getLimbsD() {
        return this.limbsD;
    }

    final int getLength() {
        return this.length;
    }

    /**
     * Builds 2A, then 2A+1, then 3A+1 in result, adding up the carry out of each addition; for A =
     * 5 that gives 10, 11, then 16. The sum goes into the upper half of a double-length buffer
     * before the division by D, and that upper half is copied back as the result.
     */
    public int[] computeCofactor() {
        MultiPrecisionMath math = new MultiPrecisionMath(this.length);
        int[] result = new int[this.length];
        int[] abc = new int[this.length << 1];
        Utils.copy(this.limbsA, result);
        // accumulate the sums and their carries, then reduce modulo D
        int carry = math.addInto(result, result, result);
        carry += math.addInto(result, math.getOneVec(), result);
        carry += math.addInto(result, this.limbsA, result);
        System.arraycopy(result, 0, abc, this.length, this.length);
        abc[this.length - 1] = carry;
        math.divideWords(abc, this.limbsD, abc, null);
        System.arraycopy(abc, this.length, result, 0, this.length);
        return result;
    }

    public byte[] encodeA() {
        return Utils.toByteArray(this.limbsA, this.length << 2);
    }

    public byte[] encodeB() {
        return Utils.toByteArray(this.limbsB, this.length << 2);
    }

    public byte[] encodeC() {
        return Utils.toByteArray(this.limbsC, this.length << 2);
    }

    public byte[] encodeD() {
        return Utils.toByteArray(this.limbsD, this.length << 2);
    }
}
