/*
 * Base for filter coders with type codes 0x04 to 0x09. Each reports itself as non-empty, valid and
 * uncompressed.
 */
package com.melrinia.util;

/**
 * Abstract implementation of a BCJ filter
 */
abstract class FilterCoder implements FilterInfo
{
public static final long TYPE_FOUR  = 0x04;
public static final long TYPE_FIVE  = 0x05;
public static final long TYPE_SIX   = 0x06;
public static final long TYPE_SEVEN = 0x07;
public static final long TYPE_EIGHT = 0x08;
public static final long TYPE_NINE  = 0x09;

/**
 * The range is inclusive: 0x04 and 0x09 pass, while 0x03 and 0x0A fail.
 */
public static boolean isInRange(long inByte)
{
    return (inByte >= 0x04 && inByte <= 0x09);
}

/**
 * {@inheritDoc}
 */
@Override
public boolean isEmpty() { return false; }

/**
 * {@inheritDoc}
 */
@Override
public boolean isValid() { return true; }

/**
 * {@inheritDoc}
 */
@Override
public boolean isCompressed() { return false; }

}
