package com.melrinia.security;

/**
 * Enumerates possible modes of operation of the GOST 28147-89 block cipher. 
 */
enum GostCipherMode
{
    /**
     * Cipher Feedback Mode
     */
    GOST28147_CFB,
    
    /**
     * Output Feedback Mode  
     */
    GOST28147_OFB;
    
    /**
     * Returns a fresh copy, so callers may change the array without affecting other callers.
     */
    public static GostCipherMode[] cloneValues() {
        return values().clone();
    }
};
