package com.melrinia.security.gost;

/**
 * GOST R 34.10-2012 signer of the Crypto-COM factory: the same native EC calls as the 2001 signer,
 * the 2012 keys carrying the flagged parameter id.
 */
class GostSignature2012 extends GostSigner {
}
