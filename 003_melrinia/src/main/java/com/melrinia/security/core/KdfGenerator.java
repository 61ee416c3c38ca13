/*
 * Derives key material by passing the input of KdfParameters to generate in BaseCipherMode over a
 * nested block cipher wrapper. The shorter overload writes from offset zero.
 */
package com.melrinia.security.core;

public final class KdfGenerator extends BaseCipherMode
{
    public KdfGenerator()
    {
        super(new BlockCipherWrapper(new BlockCipherAdapter(new BlockCipherCore())));
    }

    public final void deriveKey(int length, KdfParameters parameters, byte[] keyMaterial)
    {
        deriveKey(length, parameters, keyMaterial, 0);
    }

    public final void deriveKey(int length, KdfParameters parameters, byte[] keyMaterial, int offset)
    {
        generate(length, parameters.getInput(), keyMaterial, offset);
    }
}
