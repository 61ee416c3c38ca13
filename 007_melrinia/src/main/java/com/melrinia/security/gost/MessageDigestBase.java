/*
 * Base for message digests, where the single-byte and whole-array update overloads both funnel
 * into the ranged abstract update.
 */
package com.melrinia.security.gost;

public abstract class MessageDigestBase {

    public abstract void digestBlock(byte block[]);

    public void update(byte inputByte) {
        byte input[] = new byte[1];
        input[0] = inputByte;
        update(input, 0, input.length);
    }

    public void update(byte input[]) {
        update(input, 0, input.length);
    }

    public abstract void update(byte input[], int offset, int length);

    public abstract byte[] digest();
}
