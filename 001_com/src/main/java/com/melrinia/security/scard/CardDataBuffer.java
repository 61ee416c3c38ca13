/*
 * Holds a card record as one byte array: a 64-byte header followed by a payload. parse accepts
 * only arrays whose first four bytes match HEADER; byte 4 holds a state, byte 5 a counter, bytes 6
 * to 37 a 32-byte hash, and the payload starts at offset 64. The accessors copy regions in and
 * out, and toBytes returns the header plus the current payload.
 */
package com.melrinia.security.scard;

final class CardDataBuffer {

    private static final byte[] HEADER = new byte[]{0x69, 0x62, 0x6D, 0x66};
    private byte[] buffer;

    private int dataLength = 0;

    CardDataBuffer() {
        this.buffer = new byte[64];
        System.arraycopy(HEADER, 0, buffer, 0, 4);
    }

    private CardDataBuffer(byte[] buffer) {
        this.buffer = new byte[buffer.length];
        System.arraycopy(buffer, 0, this.buffer, 0, buffer.length);
        // Everything past the 64-byte header counts as payload, so a 100-byte input gives
        // dataLength 36.
        this.dataLength = buffer.length - 64;
    }

    static CardDataBuffer parse(byte[] buffer) {
        // A null, short or wrongly headed array gives null, not an exception.
        boolean valid = buffer != null && buffer.length >= 64;

        if (valid) {
            valid = buffer[0] == HEADER[0] && buffer[1] == HEADER[1]
                    && buffer[2] == HEADER[2] && buffer[3] == HEADER[3];
        }

        if (valid)
            return new CardDataBuffer(buffer);
        return null;
    }

    final int getState() {
        // The byte is sign-extended, so stored values 0x80 and above read back negative.
        return buffer[4];
    }

    final void resetState() {
        buffer[4] = 0x10;
    }

    final int getCounter() {
        return buffer[5];
    }

    final void setCounter(int counter) {
        buffer[5] = (byte) counter;
    }

    final byte[] getData() {
        if (this.dataLength == 0)
            return null;

        byte[] data = new byte[dataLength];
        System.arraycopy(buffer, 64, data, 0, data.length);

        return data;
    }

    final void setData(byte[] data) {
        // The array grows only when the payload does not fit; a shorter payload leaves stale bytes
        // past its end, which toBytes cuts off through dataLength.
        if (64 + data.length > buffer.length) {
            byte[] newBuffer = new byte[buffer.length];
            System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
            buffer = new byte[64 + data.length];
            System.arraycopy(newBuffer, 0, buffer, 0, newBuffer.length);
        }
        System.arraycopy(data, 0, buffer, 64, data.length);
        this.dataLength = data.length;
    }

    final byte[] getHash() {
        byte[] hash = new byte[32];
        System.arraycopy(buffer, 6, hash, 0, 32);
        return hash;
    }

    final void setHash(byte[] hash) {
        System.arraycopy(hash, 0, buffer, 6, hash.length);
    }

    final byte[] toBytes() {
        byte[] buf = new byte[64 + dataLength];
        System.arraycopy(buffer, 0, buf, 0, buf.length);
        return buf;
    }
}
