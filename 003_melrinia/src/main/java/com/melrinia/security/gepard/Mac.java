package com.melrinia.security.gepard;

/**
 * Base for MAC implementations. Both single-byte and whole-array updates funnel into the ranged
 * update.
 */
public abstract class Mac {
    public abstract void init(byte[] keyBytes, byte[] marker);

    public void update(byte singleByte) {
        byte[] bytesArray = new byte[1];
        bytesArray[0] = singleByte;
        update(bytesArray, 0, 1);
    }
    public void update(byte[] bytesArray) {
        // A null array throws NullPointerException here, before the abstract update is reached.
        update(bytesArray, 0, bytesArray.length);
    }
    public abstract void update(byte[] bytesArray, int offset, int length);

    public abstract byte[] doFinal();
}
