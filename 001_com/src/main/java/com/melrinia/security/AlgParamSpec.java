package com.melrinia.security;

/**
 * Параметры криптографического алгоритма. 005's GostAlgParams are the same parameters under other
 * names: each spec serves where those are asked for.
 */
public interface AlgParamSpec extends GostAlgParams {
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

    @Override
    default boolean isTestSet() {
        return isLegacy();
    }

    @Override
    default String getCurveName() {
        return getOID();
    }

    @Override
    default String getOid() {
        return getAlgorithmOID();
    }

    @Override
    default int getKeySize() {
        return getNBits();
    }

    @Override
    default String getParamSetId() {
        return getName();
    }
}
