/*
 * Abstract contract: encode turns public key info, a password, serial number, algorithm id, unique
 * ids and an X.500 subject into bytes.
 */
package com.melrinia.ui;

import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

public abstract class CertificateEncoder
{
    public abstract byte[] encode(byte[] publicKeyInfo,
                                  char[] password,
                                  BigInteger serialNumber,
                                  int algID,
                                  byte[] unique_ids,
                                  X500Principal user
    );
}
