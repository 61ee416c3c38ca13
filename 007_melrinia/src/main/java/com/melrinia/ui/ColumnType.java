/*
 * Fixed set of six column kinds in the type-safe constant style. The private constructor means
 * only these instances exist, so they can be compared by identity. toString yields the stored
 * name.
 */
package com.melrinia.ui;

public class ColumnType {
    public static final ColumnType STRING_TYPE = new ColumnType("STRING");
    public static final ColumnType INTEGER_TYPE = new ColumnType("INTEGER");
    public static final ColumnType REAL_TYPE = new ColumnType("REAL");
    public static final ColumnType DATE_TYPE = new ColumnType("DATE");
    public static final ColumnType TIMESTAMP_TYPE = new ColumnType("TIMESTAMP");
    public static final ColumnType LIST_TYPE = new ColumnType("LIST");

    private final String typeName;

    private ColumnType(String name) {
        typeName = name;
    }

    @Override
    public String toString() {
        return typeName;
    }
}
