package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Справочник типов карт
 */
@Ref(type = "salary_card_types", scheme = RefUpdateScheme.TUS_CLIENT)
public class SalaryCardTypesInfo extends ContentRef
{

}
