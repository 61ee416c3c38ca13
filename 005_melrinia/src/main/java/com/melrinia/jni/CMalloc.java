/*
 * Wraps a native block of size bytes: the constructor stores the malloc address in peer, free
 * releases it and zeroes peer, and shiftCPtr gives a CPtr at peer plus an offset.
 */
package com.melrinia.jni;

public class CMalloc extends CPtr
{
    private static native long malloc(int i);
    private static native void free(long ptr);


    protected int size;

    private CMalloc()
    {
    }

    public CMalloc(int size)
    {
        this.size = size;
        this.peer = malloc(size);

        if (peer == 0)
            throw new OutOfMemoryError();
    }

    public int getSize()
    {
        return this.size;
    }

    public void free()
    {
        free(this.peer);
        this.peer = 0;
    }

    public CPtr shiftCPtr(int shift)
    {
        CPtr newPtr = new CPtr();
        newPtr.peer = this.peer + shift;
        return newPtr;
    }
}
