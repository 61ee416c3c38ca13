/*
 * Holds three parallel int arrays of equal length (keys, values and flags) and an optional array
 * of child groups, which together form a tree. Equality and hashing go by content through
 * ModularIntMath. equals compares keys and values, while hashCode uses only keys, so groups that
 * are equal always hash alike.
 */
package com.melrinia.ui;

final class ArrayGroup
{
    private final int[] keys;
    private final int[] values;
    private final int[] flags;

    private ArrayGroup[] children = null;

    public ArrayGroup(int[] keys, int[] values, int[] flags)
    {
        int len = keys.length;
        this.keys = new int[len];
        this.values = new int[len];
        this.flags = new int[len];
        ByteUtils2.copyArray(keys, this.keys);
        ByteUtils2.copyArray(values, this.values);
        ByteUtils2.copyArray(flags, this.flags);
    }

    /**
     * All flags start at zero except the last slot, which is set to 1. For example, three keys
     * give flags {0, 0, 1}. An empty keys array makes that write throw
     * ArrayIndexOutOfBoundsException.
     */
    public ArrayGroup(int[] keys, int[] values)
    {
        int len = keys.length;
        this.keys = new int[len];
        this.values = new int[len];
        this.flags = new int[len];
        ByteUtils2.copyArray(keys, this.keys);
        ByteUtils2.copyArray(values, this.values);
        this.flags[len - 1] = 1;
    }

    /**
     * Returns the field itself rather than a copy, so a caller's changes show up in this group,
     * and for keys also in its hash.
     */
    public final int[] getKeys()
    {
        return keys;
    }

    public final int[] getValues()
    {
        return values;
    }

    public final int[] getFlags()
    {
        return flags;
    }

// Instantiation

    public ArrayGroup(byte[] keys, byte[] values, int len)
    {
        this.keys = ByteUtils2.bytesToInts(keys, len);
        this.values = ByteUtils2.bytesToInts(values, len);
        flags = new int[len];
        // len must be at least 1, because only the last flag is marked.
        flags[len - 1] = 1;
    }

// Tree structure

    public final synchronized ArrayGroup[] getChildren()
    {
        return children;
    }

    /**
     * Reads and writes of children hold this group's lock, so threads that share a group see the
     * latest array.
     */
    public final synchronized void setChildren(ArrayGroup[] children)
    {
        this.children = children;
    }

// Equality

    public final boolean equals(Object obj)
    {
        if(obj == this)
            return true;
        if(!(obj instanceof ArrayGroup))
            return false;

        ArrayGroup other = (ArrayGroup)obj;
        if(!ModularIntMath.equals(keys, other.keys))
            return false;

        if(!ModularIntMath.equals(values, other.values))
            return false;

        return true;
    }

// Hashing

    public final int hashCode()
    {
        return ModularIntMath.hashCode(keys);
    }
}
