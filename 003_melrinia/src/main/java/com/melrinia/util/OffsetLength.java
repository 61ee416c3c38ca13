/*
 * A mutable pair of an offset and a length, whose toString gives, for example, "offset: 3, len:
 * 7".
 */
package com.melrinia.util;

class OffsetLength
{
    public int offset;
    public int length;
    
    public OffsetLength( int offset, int length )
    {
        this.offset = offset;
        this.length = length;
    }
    
    @Override
    public String toString()
    {
        return "offset: " + offset + ", len: " + length;
    }
}
