/*
 * Holds shared constants: a six-byte leading sequence, a two-byte trailing sequence and four
 * integer type codes; the private constructor blocks instantiation.
 */
package com.melrinia.util;

public class FormatConstants {
    public static final byte[] MAGIC_BYTES = { -3, 55, 122, 88, 90, 0 };

    public static final byte[] TRAILER_BYTES = { 89, 90 };

    public static final int TYPE_ZERO = 0;

    public static final int TYPE_ONE = 1;

    public static final int TYPE_FOUR = 4;

    public static final int TYPE_TEN = 10;

    private FormatConstants() {
    }
}
