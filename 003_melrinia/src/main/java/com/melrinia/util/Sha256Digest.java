/*
 * Computes SHA-256 through the platform MessageDigest and declares a 32-byte result;
 * getDigestBytes finishes the hash and resets it, so later update calls begin a new digest.
 */
package com.melrinia.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha256Digest
    extends Checksum
{
    private final MessageDigest digest;

    public Sha256Digest()
        throws NoSuchAlgorithmException
    {
        super();

        size = 32;
        name = "SHA-256";

        digest = MessageDigest.getInstance( "SHA-256" );
    }

    @Override
    public void update( byte[] src, int pos, int count )
    {
        digest.update( src, pos, count );
    }

    @Override
    public byte[] getDigestBytes()
    {
        byte[] res = digest.digest();
        digest.reset();
        return res;
    }
}
