/*
 * Minimal key contract used by the key stores: the raw key bytes plus their algorithm parameters.
 */
package com.melrinia.security;

public interface GostKeyBase
{

    byte[] getKeyBytes();
    
    AlgParamSpec getParamSpec();
}
