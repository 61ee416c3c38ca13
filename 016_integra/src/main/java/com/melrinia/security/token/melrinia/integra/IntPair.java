package com.melrinia.security.token.melrinia.integra;

/**
 * Two 32-bit values read from eight little-endian bytes.
 */
final class IntPair {

    private int first;
    private int second;

    /**
     * Unpacks a high and low integers from given array.
     *
     * @param octets the octets array.
     * @param offset the offset.
     */
    public final void readFrom(byte[] octets, int offset) {
        // the bytes are read starting at the given offset.
        first = ((octets[offset] & 0xFF) | (octets[offset + 1] & 0xFF) << 8
                | (octets[offset + 2] & 0xFF) << 16 | octets[offset + 3] << 24);
        second = ((octets[offset + 4] & 0xFF) | (octets[offset + 5] & 0xFF) << 8
                | (octets[offset + 6] & 0xFF) << 16 | octets[offset + 7] << 24);
    }

    /**
     * @return the first
     */
    final int getFirst() {
        return first;
    }

    /**
     * @param first the first to set
     */
    final void setFirst(int first) {
        this.first = first;
    }

    /**
     * @return the second
     */
    final int getSecond() {
        return second;
    }

    /**
     * @param second the second to set
     */
    final void setSecond(int second) {
        this.second = second;
    }

    final void clear() {
        this.first = 0;
        this.second = 0;
    }
}
