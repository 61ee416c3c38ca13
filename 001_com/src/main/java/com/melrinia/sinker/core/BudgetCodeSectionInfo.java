package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Fields come from the meta registered under this type name.
 */
@Ref(type = "budget_codes_sections", scheme = RefUpdateScheme.TUS_CLIENT) 
public class BudgetCodeSectionInfo extends ContentRef {

}
