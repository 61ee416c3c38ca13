/*
 * Extends XzFilter with a timestamp, encoded bytes, a definite flag and stream wrapping.
 */
package com.melrinia.util;

interface Encodable extends XzFilter
{
    long getTimestamp();

    byte[] getEncodedBytes();

    boolean isDefinite();

    FinishableOutputStream transform( FinishableOutputStream out );
}
