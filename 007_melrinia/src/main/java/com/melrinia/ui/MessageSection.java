/*
 * Describes five message table columns, each with a label equal to its constant name, a ColumnType
 * and the Comparator used to sort it; MESSAGE_TYPE alone uses DescriptionComparator.
 */
package com.melrinia.ui;

import java.util.Comparator;

public enum MessageSection {
    /**
     * Количество частей.
     */
    PARTS("PARTS", ColumnType.INTEGER_TYPE, new ComparableComparator()),

    /**
     * Количество сообщений.
     */
    MESSAGES("MESSAGES", ColumnType.INTEGER_TYPE,
            new ComparableComparator()),

    /**
     * Время квитирования.
     */
    STATUS_TIME("STATUS_TIME", ColumnType.TIMESTAMP_TYPE,
            new ComparableComparator()),

    /**
     * Адрес.
     */
    ADDRESS("ADDRESS", ColumnType.STRING_TYPE, new ComparableComparator()),

    /**
     * Тип сообщения.
     */
    MESSAGE_TYPE("MESSAGE_TYPE", ColumnType.STRING_TYPE,
            new DescriptionComparator());

    private final String label;
    private final ColumnType group;
    private final Comparator comparator;

    MessageSection(String label, ColumnType group, Comparator comparator) {
        this.label = label;
        this.group = group;
        this.comparator = comparator;
    }// MessageSection

    public String getLabel() {
        return label;
    }// getLabel

    public ColumnType getGroup() {
        return group;
    }// getGroup

    public Comparator getComparator() {
        return comparator;
    }// getComparator

    /**
     * Orders nulls before any value. The same reference, including two nulls, gives 0,
     * compareNullable(null, 5) gives -1 and compareNullable(5, null) gives 1; otherwise compareTo
     * decides.
     */
    static int compareNullable(Comparable c1, Comparable c2) {
        if (c1 == c2) {
            return 0;
        }
        if (c1 == null) {
            return -1;
        }
        if (c2 == null) {
            return 1;
        }
        return c1.compareTo(c2);
    }// compareNullable
}
