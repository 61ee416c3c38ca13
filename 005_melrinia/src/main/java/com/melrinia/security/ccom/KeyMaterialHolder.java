/*
 * Holds four fixed byte tables, sized 229, 32, 36 and 36, and builds one CComKeyContainer from
 * them when the class loads.
 */
package com.melrinia.security.ccom;

/**
 * Вспомогательный класс, предоставляющий доступ к ключевому материалу вендора
 *
 */
final class KeyMaterialHolder {

    
private static final byte[] keyTableA = new byte[229];

private static final byte[] keyTableB = new byte[32];

private static final byte[] keyTableC = new byte[36];

private static final byte[] keyTableD = new byte[36];
    
    /**
     * Read by CryptoCom.detectVersion as the context for its trial key generation.
     */
    static final CComKeyContainer defaultContainer;

    static {
        defaultContainer = new CComKeyContainer (keyTableA, keyTableB, keyTableC, keyTableD); 
    }
}
