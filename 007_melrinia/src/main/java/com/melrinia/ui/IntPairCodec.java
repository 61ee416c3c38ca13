/*
 * Holds two ints and copies them to or from eight bytes of an array, least significant byte first,
 * with the first value before the second.
 */
package com.melrinia.ui;

final class IntPairCodec {
    private int firstInt;
    private int secondInt;

    /**
     * Needs off through off+7 inside the array. The top byte isn't masked because shifting it left
     * by 24 drops its sign-extended bits, so bytes 04 03 02 01 read back as 0x01020304.
     */
    public void readFrom( byte[] array, int off ) {
        firstInt = ( array[off++] & 0xFF ) | ( ( array[off++] & 0xFF ) << 8 ) |
                ( ( array[off++] & 0xFF ) << 16 ) | ( array[off++] << 24 );
        secondInt = ( array[off++] & 0xFF ) | ( ( array[off++] & 0xFF ) << 8 ) |
                ( ( array[off++] & 0xFF ) << 16 ) | ( array[off] << 24 );
    }

    /**
     * Writes the inverse layout, so 0x01020304 becomes bytes 04 03 02 01; each cast to byte keeps
     * only the low eight bits of the shifted value.
     */
    public void writeTo( byte[] array, int off ) {
        array[off++] = ( byte )firstInt;
        array[off++] = ( byte )( firstInt >> 8 );
        array[off++] = ( byte )( firstInt >> 16 );
        array[off++] = ( byte )( firstInt >> 24 );
        array[off++] = ( byte )secondInt;
        array[off++] = ( byte )( secondInt >> 8 );
        array[off++] = ( byte )( secondInt >> 16 );
        array[off] = ( byte )( secondInt >> 24 );
    }

    int getFirst() {
        return firstInt;
    }

    void setFirst( int first ) {
        firstInt = first;
    }

    int getSecond() {
        return secondInt;
    }

    void setSecond( int second ) {
        secondInt = second;
    }

    void reset() {
        firstInt = 0;
        secondInt = 0;
    }
}
