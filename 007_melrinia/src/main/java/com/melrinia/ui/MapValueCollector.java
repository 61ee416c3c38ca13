package com.melrinia.ui;

import com.melrinia.ibank.export.ExportTextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rows of the budget item operations export. Columns follow the declaration order of Column; the
 * status code (ST) is written as its name.
 */
public class MapValueCollector implements DataProvider {

    enum Column {
        OPER_DATE("Дата операции"),
        DATE_DOC("Дата документа"),
        NUM_DOC("Номер документа"),
        AMOUNT("Сумма"),
        EXPENSE("Исполнение нарастающим итогом"),
        PERCENT("% исполнения"),
        ST("Статус"),
        RECIPIENT("Контрагент"),
        RECIPIENT_BANK_BIC("БИК банка контрагента"),
        RECIPIENT_BANK_NAME("Банк контрагента"),
        RECIPIENT_ACCOUNT("Счет контрагента");

        private final String title;

        Column(String title) {
            this.title = title;
        }
    }

    private Map statusNames;

    /**
     * @param statusNames status names by status code
     */
    public MapValueCollector(Map statusNames) {
        this.statusNames = statusNames;
    }

    public List getItems() {
        List items = new ArrayList();
        for (Column column : Column.values()) {
            items.add(column.title);
        }
        return items;
    }

    public List getFilteredItems(Map row) {
        List items = new ArrayList();
        for (Column column : Column.values()) {
            String value = ExportTextUtils.trimToEmpty((String) row.get(column.name()));
            if (column == Column.ST) {
                value = (String) statusNames.get(Integer.valueOf(value));
            }
            items.add(value);
        }
        return items;
    }
}
