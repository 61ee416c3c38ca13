/*
 * Holds a point as x and y in big-endian long-word arrays of one shared length, plus a third array
 * set to one. Equality compares x and y by numeric value and ignores leading zero words. The hash
 * uses x alone in the same way, so equal points hash alike.
 */
package com.melrinia.security.token.author.securetoken318;

final class FieldPoint
{
    private long[] xs;
    private long[] ys;

    private long[] zs;
    /**
     * @param xVal
     *            x
     * @param yVal
     *            y
     */
    public FieldPoint(long[] xVal, long[] yVal)
    {
        // All three arrays take xVal's length. yVal must be no longer than xVal, or copyPadded
        // gets a negative offset and System.arraycopy throws.
        int xLen = xVal.length;

        xs = new long[xLen];
        ys = new long[xLen];
        zs = new long[xLen];

        LongArrayOps.copyPadded(xVal, xs);
        LongArrayOps.copyPadded(yVal, ys);

        // The last word is the least significant, so this stores the value one.
        zs[(xLen - 1)] = 1L;
    }

    /**
     * Returns the internal array, so a caller that writes to it changes this point.
     */
    public final long[] getXs()
    {
        return xs;
    }

    public final long[] getYs() {
        return ys;
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }

        if (!(obj instanceof FieldPoint))
        {
            return false;
        }

        FieldPoint other = (FieldPoint)obj;
        if (!LongArrayOps.equalMagnitude(xs, other.xs))
        {
            return false;
        }

        if (!LongArrayOps.equalMagnitude(ys, other.ys))
        {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode()
    {
        return magnitudeHash(xs);
    }

    /**
     * Skips leading zero words, so {0, 5} and {5} both hash to 31 * 1 + 5 = 36, just as
     * equalMagnitude treats them as equal.
     */
    private static int magnitudeHash(long[] a)
    {
        int i = 0;
        while (i < a.length && a[i] == 0L)
        {
            i++;
        }
        int h = 1;
        for (; i < a.length; i++)
        {
            h = 31 * h + (int)(a[i] ^ (a[i] >>> 32));
        }
        return h;
    }
}
