package com.melrinia.sinker.core;

/**
 * Запись справочника карт сотрудников
 */
@Deprecated
public class StaffCardsInfo extends ContentRef
{

}
