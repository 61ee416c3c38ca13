/*
 * Computes a 64-bit CRC over byte ranges with a table-driven update that handles one byte at a
 * time. getValue returns the complemented register as eight bytes and resets the register for the
 * next message.
 */
package com.melrinia.support;

public class Crc64Checksum extends Checksum {

    private static final long serialVersionUid = -3932672073523589310L;
    private static final long[] CRC_TABLE = new long[256];

    private long crc;

    static {
        for (int n = 0; n < CRC_TABLE.length; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1)
                    c = 0xC96C5795D7870F42L ^ (c >>> 1);
                else
                    c = c >>> 1;
            }
            CRC_TABLE[n] = c;
        }
    }

    public Crc64Checksum() {
        this.length = 8;
        this.algorithm = "CRC64";
        this.crc = 0xFFFFFFFFFFFFFFFFL;
    }

    @Override
    public void update(byte[] data, int offset, int len) {
        for (int i = offset, end = offset + len; i < end; i++) {
            // Indexes the table by the low byte of the register XOR the input byte, then XORs that
            // entry with the register shifted right by eight.
            this.crc = CRC_TABLE[ (int) (this.crc ^ (data[i] & 0xFF)) & 0xFF] ^ (this.crc >>> 8);
        }
    }

    @Override
    public byte[] getValue() {
        long val = ~crc;
        // Because of this reset, a second call with no update in between yields the CRC of empty
        // input.
        crc = 0xFFFFFFFFFFFFFFFFL;
        byte[] res = new byte[8];
        for (int i = 0; i < res.length; i++) {
            // Least significant byte first: res[0] holds bits 0 to 7 of val and res[7] holds bits
            // 56 to 63.
            res[i] = (byte) (val >> i*8);
        }
        return res;
    }
}
