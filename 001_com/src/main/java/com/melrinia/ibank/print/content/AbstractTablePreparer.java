/*
 * Builds one table row map from an exported document. Two combined columns are always added, the
 * full name and the ID card serial with number. Then each field named by the subclass's
 * getTableFields is copied as it is.
 */
package com.melrinia.ibank.print.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.data.InfExportContent;

import java.util.HashMap;
import java.util.Map;

/**
 * Абстрактный класс для преобразования данных из хранилища для вставки в таблицу.
 */
public abstract class AbstractTablePreparer {

    public Map<String, Object> prepareTable(final InfExportContent infExportContent) {
        Map<String, Object> result = new HashMap<String, Object>();
        // Missing parts become empty strings and trim drops only the outer spaces. So with only
        // the last and first names set, the result is both joined by one space, while a missing
        // first name still leaves a double space in the middle.
        result.put("FIO", (Util.defaultString(infExportContent.getValueByName("LAST_NAME"))
                + " "
                + Util.defaultString(infExportContent.getValueByName("FIRST_NAME"))
                + " "
                + Util.defaultString(infExportContent.getValueByName("PATRONYMIC"))).trim());
        result.put("IDCARD_NUM_AND_SERIAL", (Util.defaultString(infExportContent.getValueByName("IDCARD_SERIAL"))
                + " "
                + Util.defaultString(infExportContent.getValueByName("IDCARD_NUMBER"))).trim());
        // Fields are read with get rather than getValueByName, and a listed field with the same
        // key as a combined column would overwrite it.
        for (String field : getTableFields()) {
            result.put(field, infExportContent.get(field));
        }
        return result;
    }

    protected abstract String[] getTableFields();
}
