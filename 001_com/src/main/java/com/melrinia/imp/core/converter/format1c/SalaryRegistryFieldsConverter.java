/*
 * Turns a parsed salary-registry document into a flat key map. Every key that begins with
 * LIST_FIELD is parsed into an index and a field name and, if that field is in KEYS, copied under
 * an EMPLOYEES.<index>.<code> key. Header values and the income-type code are copied under fixed
 * codes. The source is only read; a new ImportDocument is built and returned.
 */
package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.utils.CompositeName;

import java.util.HashMap;
import java.util.Map;

class SalaryRegistryFieldsConverter implements IFieldsConverter {
    /* Префикс для формирования ключей значений сотрудников */
    public static final String LIST_FIELD = "ЗачислениеЗарплаты.Сотрудник";

    /* Общая часть ключей документа */
    public static final String SN_DOCUMENT = "СчетаПК";

    /* Дата создания документа */
    private static final String HN_DATE_DOC = SN_DOCUMENT + ".ДатаФормирования";

    /* ИдПервичногоДокумента */
    private static final String HN_PRIMARY_DOC_ID = SN_DOCUMENT + ".ИдПервичногоДокумента";

    /* БИК */
    private static final String HN_BIC = SN_DOCUMENT + ".БИК";

    /* Расчетный счет */
    private static final String HN_ACCOUNT = SN_DOCUMENT + ".РасчетныйСчетОрганизации";

    /* Наименование организации, приславшей документ */
    private static final String HN_CLN_NAME = SN_DOCUMENT + ".НаименованиеОрганизации";

    /* ИНН организации, приславшей документ */
    private static final String HN_CLN_INN = SN_DOCUMENT + ".ИНН";

    /* Поля сотрудника */
    private static final String FN_LAST_NAME = "Фамилия";
    private static final String FN_FIRST_NAME = "Имя";
    private static final String FN_PATRONYMIC = "Отчество";
    private static final String FN_AMOUNT = "Сумма";
    
    private static final String FN_ACCOUNT_EMPLOYEE = "ЛицевойСчет";
    
    /* Сумма удержатий сотрудника*/
    private static final String FN_DEDUCTED_AMOUNT = "ОбщаяСуммаУдержаний";
    
    private static final String CODE_PURPOSE = "КодВидаДохода";

    /**
     * Only this leading part is stripped before parsing, so the name passed to CompositeName.make
     * still begins with the employee segment.
     */
    private static final String LIST_FIELD_PREFIX = "ЗачислениеЗарплаты.";

    /**
     * Maps source field names of one employee entry to output codes; employee fields not listed
     * here are dropped.
     */
    private static final Map<String, String> KEYS = new HashMap<>();

    static {
        KEYS.put(FN_LAST_NAME, "LAST_NAME");
        KEYS.put(FN_FIRST_NAME, "FIRST_NAME");
        KEYS.put(FN_PATRONYMIC, "PATRONYMIC");
        KEYS.put(FN_AMOUNT, "AMOUNT");
        // The employee account becomes EMPLOYEES.<index>.ACCOUNT, so it does not collide with the
        // header ACCOUNT written after the loop.
        KEYS.put(FN_ACCOUNT_EMPLOYEE, "ACCOUNT");
        KEYS.put(FN_DEDUCTED_AMOUNT, "DEDUCTED_AMOUNT");
    }

    @Override
    public ImportDocument toBNF(ImportDocument document) {
        ImportDocument result = new ImportDocument();
        for (String key : document.keySet()) {
            String modifiedkey = key;
            // Header keys and any other non-employee keys are handled after the loop, not here.
            if (!modifiedkey.startsWith(LIST_FIELD)) {
                continue;
            }

            CompositeName name = CompositeName.make(modifiedkey.replace(LIST_FIELD_PREFIX, ""));
            // Keys that CompositeName cannot parse are skipped rather than failing the whole
            // document.
            if (name == null) {
                continue;
            }

            String fieldKey = KEYS.get(name.getFieldName());
            if (fieldKey != null) {
                result.put(formatListField(name.getIndex(), fieldKey), document.get(key));
            }
        }

        // Header values are read from fixed keys under SN_DOCUMENT and put whether present or not;
        // only the date is converted.
        result.put("DATE_DOC", FieldConverterUtils.date1CtoIbank(document.get(HN_DATE_DOC)));
        result.put("PRIMARY_DOC_ID", document.get(HN_PRIMARY_DOC_ID));
        result.put("BIC", document.get(HN_BIC));
        result.put("ACCOUNT", document.get(HN_ACCOUNT));
        result.put("CLIENT_NAME", document.get(HN_CLN_NAME));
        result.put("CLIENT_INN", document.get(HN_CLN_INN));
        // The income-type code is read from the bare key, without the SN_DOCUMENT prefix.
        result.put("CODE_PURPOSE", document.get(CODE_PURPOSE));
        return result;
    }

    /**
     * Builds an employee key; for example, index 3 and key AMOUNT give EMPLOYEES.3.AMOUNT.
     */
    private String formatListField(int index, String key) {
        return new StringBuilder("EMPLOYEES.").append(index)
                .append('.').append(key).toString();
    }
}
