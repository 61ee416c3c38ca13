package com.melrinia.security.gost;

/**
 * Базовый интерфейс параметров для алгоритмов хеширования.
 */
public interface DigestParamsSpec
{
}
