/*
 * Implements ByteTransform by returning ByteCodec2.copyArray applied to the input.
 */
package com.melrinia.ui;

public class BytesTransformer implements ByteTransform {
    public byte[] transform(byte[] input) {
        return ByteCodec2.copyArray(input);
    }
}
