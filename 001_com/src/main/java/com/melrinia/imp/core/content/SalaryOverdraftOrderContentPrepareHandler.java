/*
 * Prepares a salary overdraft order by having the employee corrector look up the employee by name
 * and identity-document fields, which are also declared as required for validation.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Fields;
import com.melrinia.imp.core.phase.FieldsType;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;

@Bean
public class SalaryOverdraftOrderContentPrepareHandler {
    /**
     * The same array drives both the validation declaration and the corrector lookup, so changing
     * it affects both.
     */
    @Fields(FieldsType.REQUIRED_FOR_VALIDATION_FIELDS)
    public static final String[] FIO_AND_PASSPORT_FIELDS = {
        "FIRST_NAME",
        "LAST_NAME",
        "IDCARD_TYPE",
        "IDCARD_SERIAL",
        "IDCARD_NUMBER",
        "IDCARD_ISSUE_DATE"
    };

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject SalaryEmployeeCorrector employeeCorrector) {
        // Поиск сотрудника выполняется по основным полям из ФИО и паспорта.
        employeeCorrector.apply(FIO_AND_PASSPORT_FIELDS);
    }
}
