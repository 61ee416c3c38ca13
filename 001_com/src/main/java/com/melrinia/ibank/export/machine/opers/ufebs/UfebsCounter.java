package com.melrinia.ibank.export.machine.opers.ufebs;

/**
 * Источник номеров пакетов УФЭБС (EDNo) и ключей кэша выгрузки: каждый вызов дает новое значение.
 */
public interface UfebsCounter {
    long next();
}
