/*
 * Checks whether a point's coordinates satisfy a curve equation whose a-term switch and constant
 * term come from a KeyParams. The field arithmetic goes through a FieldArithmetic built from the
 * same key. verify works in two scratch arrays sized to the arithmetic's word length, so an
 * instance keeps mutable state between calls.
 */
package com.melrinia.security.token.author.securetoken318;

final class SignatureVerifier
{
    private final FieldArithmetic arithmetic;
    private final int length;
    private final FieldPoint[] baseTable;

    private final FieldPoint[] checkPointTable;
    private final int mode;
    private final long[] modulus;
    /**
     * Both scratch arrays are overwritten by every verify call. Two threads calling verify on one
     * instance at once would mix their intermediate results.
     */
    private final long[] scratchA;
    private final long[] scratchB;


    public final FieldArithmetic arithmetic() {
        return arithmetic;
    }

    public final int length() {
        return length;
    }

    public SignatureVerifier(KeyParams vKey)
    {
        arithmetic = new FieldArithmetic(vKey);
        this.length = arithmetic.wordLength();
        mode = vKey.coefficientA();
        // Holds vKey.coefficientB(), which verify adds as the constant term.
        modulus = vKey.coefficientB();
        scratchA = new long[this.length];
        scratchB = new long[this.length];

        new FieldPoint(
                arithmetic.zero(),
                arithmetic.zero()
        );

        new FieldPoint(
                arithmetic.zero(),
                arithmetic.zero()
        );

        baseTable = new FieldPoint[1 << 3];
        checkPointTable = new FieldPoint[1 << 3];

        for (int idx = baseTable.length - 1; idx >= 0; idx--)
        {
            baseTable[idx] = new FieldPoint(
                    arithmetic.zero(),
                    arithmetic.zero()
            );

            checkPointTable[idx] = new FieldPoint(
                    arithmetic.zero(),
                    arithmetic.zero()
            );
        }
    }

    // Checks y^2 + xy == x^3 + a*x^2 + b over the binary field
    public final boolean verify(FieldPoint params)
    {
        // scratchA becomes (x + y) * y, which is y^2 + xy, the left side.
        FieldArithmetic.add(params.getXs(), params.getYs(), scratchA);
        arithmetic.multiply(scratchA, params.getYs(), scratchA);

        arithmetic.square(params.getXs(), scratchB);
        // Only mode 1 adds the x^2 term; any other value leaves it out.
        if (mode == 1)
        {
            FieldArithmetic.add(scratchA, scratchB, scratchA);
        }

        // scratchB goes from x^2 to x^3.
        arithmetic.multiply(params.getXs(), scratchB, scratchB);
        FieldArithmetic.add(scratchA, scratchB, scratchA);
        FieldArithmetic.add(scratchA, this.modulus, scratchA);

        // Both sides have been summed together, so the point passes exactly when the sum is zero.
        // equalMagnitude ignores leading zero words in the comparison.
        if (LongArrayOps.equalMagnitude(scratchA, arithmetic.zero())) {
            return true;
        }
        return false;
    }
}
