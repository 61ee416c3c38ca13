package com.melrinia.security;

/**
 * Параметры криптографического алгоритма.
 */
public interface AlgParamSpec {
    /**
     * Признак legacy-параметров.
     */
    boolean isLegacy();

    /**
     * Получение OID параметра.
     */
    String getOID();

    /**
     * Получение OID алгоритма.
     */
    String getAlgorithmOID();

    /**
     * Получение размера в битах.
     */
    int getNBits();

    /**
     * Получение наименования.
     */
    String getName();
}
