package com.melrinia.sinker.core;

/**
 * Мета-информация о структуре платежа
 */
@Deprecated
public class StructPay
{
}
