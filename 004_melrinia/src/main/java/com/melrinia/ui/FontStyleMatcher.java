/*
 * Marks table cells bold by property. apply sets fontStyle to bold on a TableCell whose named
 * property is present and, when a value was given, equal to it. Any other argument and any
 * non-matching cell come back unchanged.
 */
package com.melrinia.ui;

public class FontStyleMatcher
{
    Object value;

    String propertyName;

    public FontStyleMatcher(String propertyName)
    {
        this.propertyName = propertyName;
    }

    public FontStyleMatcher(String propertyName, Object value)
    {
        this.propertyName = propertyName;
        this.value = value;
    }

    public Object apply(Object arg)
    {
        TableCell cell;
        if (!(arg instanceof TableCell)) return arg;
        cell = (TableCell)arg;
        if (cell.getProperty(propertyName) == null)
            return arg;
        if (value == null || cell.getProperty(propertyName).equals(value))
            cell.setProperty("fontStyle", "bold");
        return arg;
    }
}
