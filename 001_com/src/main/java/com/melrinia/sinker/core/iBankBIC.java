package com.melrinia.sinker.core;

/**
 * Специфичная запись внутреннего ВБ справочника БИК.
 */
public class iBankBIC extends BIC
{
    /**
     * Номер подразделения
     */
    public String branchId;
    /**
     * Наименование
     */
    public String name;
}
