package com.melrinia.sinker.core;

/**
 * Версии иформации о структуре платежа
 */
@Deprecated
public class StructPayVersions
{
}
