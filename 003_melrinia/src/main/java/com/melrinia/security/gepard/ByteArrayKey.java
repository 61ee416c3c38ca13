package com.melrinia.security.gepard;

/**
 * Ordering is by array length, then signed byte values; offset plays no part in comparison.
 */
class ByteArrayKey implements Comparable
{
    byte []data;
    int offset;

    ByteArrayKey(byte []data, int offset)
    {
        this.data = data;
        this.offset = offset;
    }

    public int compareTo(Object object)
    {
        ByteArrayKey key = (ByteArrayKey) object;
        int length = data.length;

        if(key.data.length != length)
        {
            // A shorter array always sorts first, whatever its contents.
            return length - key.data.length;
        }

        for(int i = 0; i < length; ++i)
        {
            if(data[i] != key.data[i])
            {
                // Bytes are compared signed, so 0x80 sorts below 0x7F.
                return data[i] - key.data[i];
            }
        }

        return 0;
    }
}
