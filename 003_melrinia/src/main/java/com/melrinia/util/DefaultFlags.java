package com.melrinia.util;

/**
 * Base implementation of the flags interface.
 */
abstract class DefaultFlags
    implements FlagSet
{
    /**
     * Constant not used by the methods shown here.
     */
    public static final long SIZE = 3;

    /**
     * Always returns {@code false}.
     */
    @Override
    public boolean isRequired()
    {
        // These defaults describe an optional, enabled, single-valued flag; subclasses override
        // what differs.
        return false;
    }


    /**
     * Always returns {@code true}.
     */
    @Override
    public boolean isEnabled()
    {
        return true;
    }


    /**
     * Always returns {@code false}.
     */
    @Override
    public boolean isMultiple()
    {
        return false;
    }


}
