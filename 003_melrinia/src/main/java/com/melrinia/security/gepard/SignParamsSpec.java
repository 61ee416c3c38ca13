package com.melrinia.security.gepard;

/** Набор данных для параметров закрытого ключа. */
public interface SignParamsSpec {

    /**
     * Метод возвращает название алгоритма, к которому относятся данные параметры.<br/>
     * 
     * @return название алгоритма
     */
    public abstract String getAlgorithmName();
}
