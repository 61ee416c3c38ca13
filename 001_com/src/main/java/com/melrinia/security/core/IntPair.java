/*
 * Holds a 64-bit value as two 32-bit halves and moves it to and from byte arrays in little-endian
 * order. readFrom takes eight bytes from off, lowest first, into low and then high. writeTo stores
 * them back the same way, so a round trip gives the same bytes.
 */
package com.melrinia.security.core;

final class IntPair
{

    private int low;
    private int high;

    public final void readFrom(final byte[] bytes, int off)
    {
        // The top byte needs no mask: the sign bits it gains when widened to int are shifted out
        // past bit 31.
        low = (bytes[off++]  & 0xFF)
                | ((bytes[off++] & 0xFF) << 8)
                | ((bytes[off++] & 0xFF) << 16)
                |  (bytes[off++] << 24);
        high = (bytes[off++]  & 0xFF)
                | ((bytes[off++] & 0xFF) << 8)
                | ((bytes[off++] & 0xFF) << 16)
                |  (bytes[off] << 24);
    }

    public final void writeTo(final byte[] out, final int off)
    {
        out[off    ] = (byte)low;
        out[off + 1] = (byte)(low >> 8);
        out[off + 2] = (byte)(low >> 16);
        out[off + 3] = (byte)(low >> 24);
        out[off + 4] = (byte)high;
        out[off + 5] = (byte)(high >> 8);
        out[off + 6] = (byte)(high >> 16);
        out[off + 7] = (byte)(high >> 24);
    }

    final int getLow()
    {
        return low;
    }

    final void setLow(final int i)
    {
        low = i;
    }

    final int getHigh()
    {
        return high;
    }

    final void setHigh(final int i)
    {
        high = i;
    }

    final void clear()
    {
        low = 0;
        high = 0;
    }
}
