/*
 * Holds four independent 32-bit words, word0 to word3, behind plain getters and setters; nothing
 * here links the words or checks their values.
 */
package com.melrinia.security.core;

final class IntQuad
{

    private int word0;
    private int word1;
    private int word2;
    private int word3;

    public final int getWord0()
    {
        return word0;
    }

    public final void setWord0(final int i)
    {
        word0 = i;
    }

    public final int getWord1()
    {
        return word1;
    }

    public final void setWord1(final int i)
    {
        word1 = i;
    }

    public final int getWord2()
    {
        return word2;
    }

    public final void setWord2(final int i)
    {
        word2 = i;
    }

    public final int getWord3()
    {
        return word3;
    }

    public final void setWord3(final int i)
    {
        word3 = i;
    }
}
