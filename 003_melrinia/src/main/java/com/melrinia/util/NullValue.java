package com.melrinia.util;

/**
 * A pseudo-checksum that always returns zero bytes.
 */
public class NullValue extends Checksum
{
    /** Construct a new NullValue checksum. */
    public NullValue()
    {
        // A zero length and empty digest let callers run the checksum path without producing any
        // checksum bytes.
        size = 0;
        name = "None";
    }
    /** {@inheritDoc} */
    public void update( byte[] buffer, int offset, int len)
    {
        //doesn't do anything
    }

    /** {@inheritDoc} */
    public byte[] getDigestBytes()
    {
        // A new empty array is returned on every call, whatever was fed to update.
        return new byte[0];
    }
    
}
