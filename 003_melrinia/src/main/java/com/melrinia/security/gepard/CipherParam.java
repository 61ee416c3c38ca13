package com.melrinia.security.gepard;

import com.melrinia.security.core.SBox;

/**
 * GOST 28147 parameters: the substitution box (8 rows of 16 cells) that the ciphers, MACs and
 * digests of a factory are built with. The default is the box the key stores fall back to
 * (SBox.sBox1).
 */
public class CipherParam implements DigestParamsSpec
{
    private static final CipherParam defaultParam = new CipherParam(SBox.sBox1.toRows());

    private final byte[][] sBox;

    public CipherParam(byte[][] sBox)
    {
        this.sBox = SBox.fromRows(sBox).toRows();
    }

    public static CipherParam getDefault()
    {
        return defaultParam;
    }

    public byte[][] getSBox()
    {
        return SBox.fromRows(sBox).toRows();
    }
}
