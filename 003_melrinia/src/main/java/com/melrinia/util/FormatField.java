/*
 * Reads a field id and a value type from an XML element's id, formater and formater-rule
 * attributes.
 */
package com.melrinia.util;

class FormatField {

    public int fieldId;
    public ValueType type;

    public FormatField(XmlElement e) {
        fieldId = e.getInt("id");
        String formater = e.getString("formater");
        String formaterRule = e.getString("formater-rule");
        // Names compare ignoring case; "number" with an 'i' anywhere in the rule, such as "i5",
        // gives INTEGER, otherwise REAL; unknown formaters give STRING.
        if (formater.equalsIgnoreCase("number")) {
            if (formaterRule.indexOf('i') != -1) {
                type = ValueType.INTEGER;
            } else {
                type = ValueType.REAL;
            }
        } else if (formater.equalsIgnoreCase("date")) {
            type = ValueType.DATE;
        } else if (formater.equalsIgnoreCase("list")) {
            type = ValueType.LIST;
        } else {
            type = ValueType.STRING;
        }
    }
}
