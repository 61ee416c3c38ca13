package com.melrinia.sinker.thesaurus;

/**
 * Политика обновления данных справочника: в какой базе он хранится и кто его обновляет.
 */
public enum RefUpdateScheme {
    /**
     * Справочник банка, база iBank.odb, обновляется при синхронизации.
     */
    TUS_IBANK,
    /**
     * Справочник клиента, база клиента.
     */
    TUS_CLIENT,
    /**
     * Справочник адресов, база claddr.odb.
     */
    TUS_CLADDR,
    /**
     * Не обновляется.
     */
    TUS_IGNORE
}
