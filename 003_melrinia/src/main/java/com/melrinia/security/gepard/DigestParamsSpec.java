package com.melrinia.security.gepard;

/**
 * Базовый интерфейс параметров для алгоритмов хеширования.
 */
public interface DigestParamsSpec
{
}
