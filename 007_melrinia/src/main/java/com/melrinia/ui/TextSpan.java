/*
 * A text range as start offset and length, printed as "offset: 3, len: 5".
 */
package com.melrinia.ui;

class TextSpan
{
    public int offset;
    public int length;

    public TextSpan(int offset, int length)
    {
        this.offset = offset;
        this.length = length;
    }

    public String toString()
    {
        return "offset: " + offset + ", len: " + length;
    }
}
