package com.melrinia.sinker.core;

/**
 * Запись модуля перевода (валютный контроль, модуль 106)
 */
@Deprecated
public class TranslateInfo
{
}
