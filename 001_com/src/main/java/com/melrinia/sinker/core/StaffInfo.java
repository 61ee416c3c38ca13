package com.melrinia.sinker.core;

/**
 * Запись справочника сотрудников
 */
@Deprecated
public class StaffInfo extends ContentRef
{
}
