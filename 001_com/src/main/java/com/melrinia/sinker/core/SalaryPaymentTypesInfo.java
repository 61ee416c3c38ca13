package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Справочник типов выплат
 */
@Ref(type = "salary_payment_types", scheme = RefUpdateScheme.TUS_CLIENT)
public class SalaryPaymentTypesInfo extends ContentRef
{

}
