/*
 * Turns one 1C employee record into BNF fields. The header values under "СчетаПК."-prefixed keys
 * and the employee's own fields are all read from the single map passed in, so that map must
 * already hold both. Only the formation date is converted, through date1CtoIbank. The bank BIC,
 * account and three name parts are copied as they are.
 */
package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.document.ImportDocument;

class SalaryEmployeeRemovalFieldsConverter implements IFieldsConverter {

    static final String SN_DOCUMENT = "Сотрудник";


    // Название полей заголовка (от 1С)
    private static final String HN_DATE_DOC = "СчетаПК.ДатаФормирования";
    private static final String HN_BIC = "СчетаПК.БИК";


    // Название полей "тела" раздела (БД от 1С)
    private static final String FN_LAST_NAME = "Фамилия";
    private static final String FN_FIRST_NAME = "Имя";
    private static final String FN_PATRONYMIC = "Отчество";
    private static final String FN_ACCOUNT = "НомерСчета";


    @Override
    public ImportDocument toBNF(ImportDocument fields) {

        ImportDocument bnfFields = new ImportDocument();
        bnfFields.put("DATE_DOC", FieldConverterUtils.date1CtoIbank(fields.get(HN_DATE_DOC)));   // Дата формирования
        bnfFields.put("BIC", fields.get(HN_BIC));

        bnfFields.put("LAST_NAME", fields.get(FN_LAST_NAME));  // Фамилия
        bnfFields.put("FIRST_NAME", fields.get(FN_FIRST_NAME));  // Имя
        bnfFields.put("PATRONYMIC", fields.get(FN_PATRONYMIC));  // Отчество
        bnfFields.put("ACCOUNT", fields.get(FN_ACCOUNT));  // Счет

        return bnfFields;
    }

}
