/*
 * Holds a native address in peer and reads, writes and bulk-copies bytes or ints at offsets from
 * it through native methods. The static block loads the bjnidisp library before initIDs runs, and
 * initIDs returns SIZE. NULL is a CPtr whose peer stays 0.
 */
package com.melrinia.jni;

public class CPtr
{

    long peer;

    public native byte getByte(int offset);

    public native void setByte(int offset, byte value);

    public native void copyOut(int offset, int buf[], int start, int length);

    public native void copyOut(int offset, long buf[], int start, int length);

    public native void copyOut(int offset, byte buf[], int start, int length);

    public native void copyIn(int offset, int buf[], int start, int length);

    public native void copyIn(int offset, byte buf[], int start, int length);

    public boolean equals(Object obj)
    {
        if(obj == null)
            return false;
        if(obj == this)
            return true;
        // Only exact CPtr instances can match, so a subclass such as CMalloc equals only itself,
        // even when another object has the same peer.
        if((cptrClass == null ? cptrClass = classLiteral("com.melrinia.jni.CPtr") : cptrClass) != obj.getClass())
            return false;
        return peer != ((CPtr)obj).peer ? false : true;
    }

    public int hashCode()
    {
        // Adds the high and low 32 bits; e.g. peer 0x1_00000002 gives 1 + 0x100000002, which casts
        // to 3.
        return (int)((peer >>> 32) + peer);
    }

    private static native int initIDs();

    static Class classLiteral(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException x)
        {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }

    public static final int SIZE;
    public static final CPtr NULL;
    static Class cptrClass;

    static 
    {
        Utils.loadLibrary("bjnidisp");
        NULL = new CPtr();
        SIZE = initIDs();
    }
}
