package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Справочник транзитных счетов
 */
@Ref(type = "salary_transit_accounts", scheme = RefUpdateScheme.TUS_CLIENT)
public class SalaryTransitAccountsInfo extends ContentRef
{

}
