package com.melrinia.ui;

import com.melrinia.util.XmlElement;

/**
 * The column type of one "field" element of a type definition: its sequential "id" and the
 * ColumnType that its "formater" attribute names (the formater names of util.FieldFormatter).
 */
class FormatDescriptor
{
    final int id;
    final ColumnType formatter;

    FormatDescriptor(XmlElement fieldEl)
    {
        id = Integer.parseInt(fieldEl.getAttribute("id").trim());
        formatter = toColumnType(fieldEl.getAttribute("formater", ""), fieldEl.getAttribute("formater-rule", ""));
    }

    private static ColumnType toColumnType(String name, String rule)
    {
        if(name.equals("list"))
        {
            return ColumnType.LIST_TYPE;
        }
        if(name.equals("date") || name.equals("specialdate") || name.equals("anyspecialdate"))
        {
            return ColumnType.DATE_TYPE;
        }
        if(name.equals("datetime"))
        {
            return ColumnType.TIMESTAMP_TYPE;
        }
        if(name.equals("amount"))
        {
            return ColumnType.REAL_TYPE;
        }
        if(name.equals("number"))
        {
            // "%.2d;15" keeps two decimals; "%d;10" none.
            String format = rule.indexOf(';') < 0 ? rule : rule.substring(0, rule.indexOf(';'));
            return format.startsWith("%.") && !format.startsWith("%.0") ? ColumnType.REAL_TYPE : ColumnType.INTEGER_TYPE;
        }
        return ColumnType.STRING_TYPE;
    }
}
