/*
 * Holds a container as a 64-byte header followed by a payload. Bytes 0-3 hold the magic value,
 * byte 4 the version, byte 5 the flags and bytes 6-37 the IV, with the payload starting at byte
 * 64. size tracks the payload length, and toBytes returns the header plus exactly that many bytes.
 * A header built from a null array has no data, so the accessors guarded by ensureInitialized
 * throw.
 */
package com.melrinia.security.gost;

class GostContainerHeader {

    private static final byte[] MAGIC = {0x69, 0x62, 0x6D, 0x66};
    private static final int HEADER_SIZE = 64;
    private byte[] data;
    
    private int size = 0;
    
    
    GostContainerHeader() {
        data = new byte[HEADER_SIZE];
        System.arraycopy(MAGIC, 0, data, 0, MAGIC.length);
    }
    
    
    GostContainerHeader(int version, byte[] iv) {
        this();
        int j = MAGIC.length;
        data[j++] = (byte) version;
        // Flags start at zero. The IV is written from offset 6, so it must be at most 58 bytes to
        // stay inside the header.
        data[j++] = 0;
        System.arraycopy(iv, 0, data, j, iv.length);
    }
    
    
    GostContainerHeader(byte[] input) {
        if (input != null) {
            if (input.length < HEADER_SIZE) {
                throw new IllegalArgumentException("invalid structure size");
            }
            data = new byte[input.length];
            System.arraycopy(input, 0, data, 0, input.length);
            // Everything past the first 64 bytes is taken as payload, e.g. a 100-byte input gives
            // size 36.
            size = input.length - HEADER_SIZE;
        }
    }
    
    
    int getVersion() {
        ensureInitialized();
        // The byte is sign-extended, so versions above 127 read back as negative numbers.
        return data[MAGIC.length];
    }
    
    
    void setVersion(int version) {
        ensureInitialized();
        data[MAGIC.length] = (byte) version;
    }
    
    
    int getFlags() {
        ensureInitialized();
        return data[MAGIC.length+1];
    }
    
    
    void setFlags(int flags) {
        ensureInitialized();
        data[MAGIC.length+1] = (byte) flags;
    }
    
    
    byte[] getPayload() {
        ensureInitialized();
        if (size == 0) {
            return null;
        }
        byte[] result = new byte[size];
        System.arraycopy(data, HEADER_SIZE, result, 0, result.length);
        return result;
    }
    
    
    void setPayload(byte[] payload) {
        ensureInitialized();
        // The array only grows. A shorter payload leaves old bytes behind it, but size limits what
        // getPayload and toBytes return; e.g. a 40-byte payload over a 100-byte one makes toBytes
        // return 104 bytes.
        if ((HEADER_SIZE + payload.length) > data.length) {
            byte[] tmp = new byte[data.length];
            System.arraycopy(data, 0, tmp, 0, data.length);
            data = new byte[HEADER_SIZE + payload.length];
            System.arraycopy(tmp, 0, data, 0, tmp.length);
        }
        System.arraycopy(payload, 0, data, HEADER_SIZE, payload.length);
        size = payload.length;
    }
    
    
    byte[] getIv() {
        ensureInitialized();
        byte[] result = new byte[32];
        System.arraycopy(data, MAGIC.length + 2, result, 0, result.length);
        return result;
    }
    
    
    void setIv(byte[] iv) {
        ensureInitialized();
        System.arraycopy(iv, 0, data, MAGIC.length + 2, iv.length);
    }
    
    
    byte[] toBytes() {
        byte[] result = new byte[HEADER_SIZE + size];
        System.arraycopy(data, 0, result, 0, result.length);
        return result;
    }
    
    
    void ensureInitialized() {
        if (data == null) {
            throw new RuntimeException("not initialized");
        }
    }
    
    
    static boolean isValid(byte[] input) {
        if (input == null || input.length < HEADER_SIZE) {
            return false;
        }
        if (input[0] != MAGIC[0] || input[1] != MAGIC[1] ||
                input[2] != MAGIC[2] || input[3] != MAGIC[3]) {
            return false;
        }
        return true;
    }

}
