package com.melrinia.ibank.print.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Map;

/** Специфичный компаратор для сортировки списка словарей с информацией по платежам частичной оплаты.
 * Требует указания параметра *isDateSort* в конструкторе, определяющего по какому полю типа дата
 * или номер документа производить сравнение
 */
public class PartialPayOpersComparator implements Comparator<Map<String, Object>> {

    private final boolean isDateSort;
    /**
     * SimpleDateFormat is not thread-safe, so one comparator instance must not be used by several
     * threads at once.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

    /** Конструктор компаратора
     *
     * @param isDateSortParam сравнивать по дате платежа; иначе по номеру платежа
     */
    public PartialPayOpersComparator(final boolean isDateSortParam) {
        isDateSort = isDateSortParam;
    }

    @Override
    public int compare(final Map<String, Object> left, final Map<String, Object> right) {
        if (isDateSort) {
            try {
                // Both maps must hold DATE_PAY as a "dd.MM.yyyy" string; an unparsable date is
                // rethrown unchecked and aborts the sort.
                return sdf.parse((String) left.get("DATE_PAY")).compareTo(sdf.parse((String) right.get("DATE_PAY")));
            } catch (ParseException error) {
                throw new RuntimeException(error);
            }
        } else {
            // NUM_PAY must be a decimal string; non-numeric or null values throw
            // NumberFormatException, and "10" sorts after "9" numerically.
            return Integer.valueOf((String) left.get("NUM_PAY")).compareTo(Integer.valueOf((String) right.get("NUM_PAY")));
        }
    }

}
