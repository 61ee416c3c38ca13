package com.melrinia.ibank.export.machine.opers.ufebs;

/**
 * В описании формата УФЭБС использованы три типа пакетов:
 * - ED211
 * - EPD   — перечень ЭПД
 * - ESID  — перечень ПД, полученных непосредственно от юридических лиц
 */
public enum PackageType { ED211, EPD, ESID }
