/*
 * Static checks for ASN.1 code that signal failure by throwing AssertionFailureException. Only the
 * two assertTrue methods consult the ENABLED switch; unreachable and notImplemented throw on every
 * call.
 */
package com.melrinia.util;

/**
 * <code>Asn1Assert</code> provides methods for easy debugging in ASN.1
 * classes.
 */
public final class Asn1Assert
{
    /**
     * Constant true, so assertTrue always evaluates its condition.
     */
    private static final boolean ENABLED = true;

    private Asn1Assert()
    {
    }

    public static void assertTrue(boolean b)
    {
        if (ENABLED && !b)
            throw new AssertionFailureException("assertion failure!");
    }

    public static void assertTrue(boolean b, String s)
    {
        if (ENABLED && !b)
            throw new AssertionFailureException(s);
    }

    public static void unreachable(String message)
    {
        throw new AssertionFailureException("should not be reached: " +
            message);
    }

    public static void unreachable()
    {
        throw new AssertionFailureException();
    }

    public static void notImplemented(String message)
    {
        throw new AssertionFailureException("not yet implemented: " +
            message);
    }
}
