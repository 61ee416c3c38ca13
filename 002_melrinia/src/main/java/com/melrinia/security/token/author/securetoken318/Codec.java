package com.melrinia.security.token.author.securetoken318;

/**
 * Marker interface for the factories of ASN.1 values.
 */
public interface Codec {
}
