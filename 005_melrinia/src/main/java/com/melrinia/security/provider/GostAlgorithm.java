/*
 * Enumerates the GOST algorithm families a provider can offer. Each constant carries a
 * Russian-language description, and toString returns that description instead of the constant
 * name, so printing a constant or joining it into a string shows the description.
 */
package com.melrinia.security.provider;

public enum GostAlgorithm {
    CipherECB    ("ГОСТ 28147-89 (шифрование в режиме простой замены)"),
    CipherOFB    ("ГОСТ 28147-89 (шифрование в режиме гаммирования)"),
    CipherCFB    ("ГОСТ 28147-89 (шифрование в режиме гаммирования с зацеплением)"),
    Mac          ("ГОСТ 28147-89 (шифрование в режиме выработки имитовставки)"),
    Digest1994	 ("ГОСТ Р 34.11-94 (функция хэширования)"), 
    Digest2012	 ("ГОСТ Р 34.11-2012 (функция хэширования)"), 
    KeyGen1994   ("ГОСТ Р 34.10-94 (генерация пар ключей электронной подписи)"),
    KeyGen2001   ("ГОСТ Р 34.10-2001 (генерация пар ключей электронной подписи)"),
    KeyGen2012	 ("ГОСТ Р 34.10-2012 (генерация пар ключей электронной подписи)"),
    Sign1994     ("ГОСТ Р 34.10-94 (формирование и проверка электронной подписи)"),
    Sign2001     ("ГОСТ Р 34.10-2001 (формирование и проверка электронной подписи)"),
    Sign2012     ("ГОСТ Р 34.10-2012 (формирование и проверка электронной подписи)"),
    RndGen		 ("ГПСЧ");

    /**
     * Returns a fresh array each call, so callers may reorder or overwrite it without touching the
     * enum's own table.
     */
    static public GostAlgorithm[] copyValues() {
        return values().clone();
    }

    /**
     * Because toString is overridden and final, use name() for the identifier form. For example,
     * Sign2012.name() gives "Sign2012" while toString gives the description, and valueOf still
     * expects the identifier.
     */
    private final String description;

    private GostAlgorithm(String description) {
        this.description = description;
    }


    @Override
    public final String toString() {
        return description;
    }
}
