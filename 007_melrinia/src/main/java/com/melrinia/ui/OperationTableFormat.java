/*
 * Turns operation record maps into table rows for a DataProvider. Column labels come from
 * SmsColumn in declaration order. Each cell is read from the record by the column's constant name
 * and trimmed. The message-type cell is instead looked up in a fixed table keyed by code. getItems
 * and getFilteredItems walk the same values() array, so labels and cells line up by position.
 */
package com.melrinia.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperationTableFormat implements DataProvider {
    /**
     * Built once when the class loads and wrapped as unmodifiable. Its keys are code strings, so a
     * code stored as an Integer or as an unknown string, for example "23", finds no entry.
     */
    private static final Map messageTypes = buildMessageTypes();

    public OperationTableFormat() {
    }

    public List getItems() {
        List list = new ArrayList();
        SmsColumn asmscolumn[] = SmsColumn.values();
        int i = asmscolumn.length;
        for (int j = 0; j < i; j++) {
            SmsColumn smscolumn = asmscolumn[j];
            list.add(smscolumn.label);
        }

        return list;
    }

    /**
     * Nothing is filtered out: the result has one cell for each SmsColumn, taken from this one
     * record map.
     */
    public List getFilteredItems(Map map) {
        List list = new ArrayList();
        SmsColumn asmscolumn[] = SmsColumn.values();
        int i = asmscolumn.length;
        for (int j = 0; j < i; j++) {
            SmsColumn smscolumn = asmscolumn[j];
            String columnName = smscolumn.name();
            // The message-type cell is not trimmed, and an unknown or missing code gives a null
            // cell.
            if (smscolumn == SmsColumn.MESSAGE_TYPE) {
                Object code = map.get(columnName);
                list.add((String) messageTypes.get(code));
            } else {
                list.add(formatValue(map, columnName));
            }
        }

        return list;
    }

    /**
     * Gives other classes in the package the same lookup that getFilteredItems uses for the
     * message-type column.
     */
    static String getMessageTypeName(Object code) {
        return (String) messageTypes.get(code);
    }

    private String formatValue(Map map, String columnName) {
        return com.melrinia.ibank.export.ExportTextUtils.trimToEmpty((String) map.get(columnName));
    }

    /**
     * Codes 3, 10 and 14 map to the same display name. Codes absent from the table, such as 23 or
     * 24, look up to null.
     */
    private static Map buildMessageTypes() {
        Map map = new HashMap();
        map.put("1", "Вход в систему");
        map.put("2", "Входящий банковский документ");
        map.put("3", "Изменение статуса документа");
        map.put("4", "Курсы обмена валют");
        map.put("5", "Текущие остатки");
        map.put("6", "Движение средств по счету");
        map.put("7", "Выписка по счету");
        map.put("8", "Мини-выписка по карте");
        map.put("9", "Регистрация в системе");
        map.put("10", "Изменение статуса документа");
        map.put("11", "Код подтверждения документа");
        map.put("12", "Сеансовый пароль");
        map.put("13", "Превышение лимита по статье");
        map.put("14", "Изменение статуса документа");
        map.put("15", "Изменение бюджета");
        map.put("16", "Движение средств по карте");
        map.put("17", "Пароль для входа");
        map.put("18", "Изменение настроек мониторинга");
        map.put("19", "Расширенная аутентификация");
        map.put("20", "Сообщение");
        map.put("21", "Долговременный пароль");
        map.put("22", "Антифишинг");
        map.put("25", "Вход миграционного клиента");
        map.put("26", "Подтверждение одноразовым паролем");
        map.put("28", "Поступление документа на акцепт");
        map.put("31", "Совершение операции с использованием электронного средства платежа");
        map.put("33", "Активация/Блокировка учетной записи мобильного банка");
        return Collections.unmodifiableMap(map);
    }
}
