package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Справочник сотрудников
 */
@Ref(type = "salary_employees", scheme = RefUpdateScheme.TUS_CLIENT)
public class SalaryEmployeesInfo extends ContentRef
{

}
