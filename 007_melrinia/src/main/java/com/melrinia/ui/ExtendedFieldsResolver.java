/*
 * Turns an extended filter (field name, operand, value) into a condition fragment, using a mapping
 * loaded from the extended_fields_map.xml resource. The mapping gives a Java field name and a type
 * for each field, lists excluded fields, and gives each operand a Java operator text and a logical
 * joiner. buildCondition looks up the field, quotes the value by its type and operand, and returns
 * text starting with " && " so it can be appended to an existing condition.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import com.melrinia.sinker.core.BIC;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class ExtendedFieldsResolver {
    
    private final String FIELD_NAME_ATTR = "f_name";
    
    private final String JF_NAME_ATTR = "jf_name";
    
    private final String LOGIC_OPERAND_ATTR = "logic_operand";
    
    private final String TYPE_ATTR = "type";
    
    private final XmlElement xmlMap;
    
    public ExtendedFieldsResolver() {
        // Loaded once per resolver; the resource name is resolved relative to the package of BIC,
        // not of this class.
        xmlMap = loadXmlMap("extended_fields_map.xml");
    }
    
    private String findJavaField(String fieldName) {
        // An exclude entry for the field wins over any field entry and makes the filter produce no
        // condition.
        if (xmlMap.select("exclude[@" + FIELD_NAME_ATTR + "=" + fieldName + "]") != null) {
            return null;
        }
        return xmlMap.select("field[@" + FIELD_NAME_ATTR + "=" + fieldName + "]").attr(JF_NAME_ATTR);
    }
    
    private String findOperandJavaName(String operand) {
        return xmlMap.select("operand[@" + FIELD_NAME_ATTR + "=" + operand + "]").attr(JF_NAME_ATTR);
    }
    
    private String findOperandLogic(String operand) {
        return xmlMap.select("operand[@" + FIELD_NAME_ATTR + "=" + operand + "]").attr(LOGIC_OPERAND_ATTR);
    }
    
    /**
     * @return logic joined condition
     */
    public String buildCondition(String fieldName, String operand, String value) {
        // With field F mapped to J, operand O mapped to operator text P, and a string-typed value
        // v, the result is " && (JP"v")", with the parts concatenated without spaces.
        String javaField = findJavaField(fieldName);
        if (javaField == null) {
            return null;
        }
        value = quoteValue(fieldName, value, operand);
        StringBuffer condition = new StringBuffer();
        condition.append(" && ").append("(");
        // the amount is matched against both debit and credit
        if (fieldName.equals("OPER_AMOUNT")) {
            condition.append(buildDebitCredit(value, operand));
        } else {
            condition.append(javaField);
            condition.append(findOperandJavaName(operand));
            condition.append(value);
        }
        condition.append(")");
        return condition.toString();
    }
    
    private String quoteValue(String fieldName, String value, String operand) {
        StringBuffer condition = new StringBuffer();
        // NOT_LIKE returns the placeholder {2}, and EMPTY or NOT_EMPTY return NULL, so for these
        // operands the given value never enters the condition.
        if (operand.equals("NOT_LIKE")) {
            return "{2}";
        }
        if (operand.equals("EMPTY") || operand.equals("NOT_EMPTY")) {
            return "NULL";
        }
        
        String fieldType = xmlMap.select("field[@" + FIELD_NAME_ATTR + "=" + fieldName + "]").attr(TYPE_ATTR);
        String q = "";
        // Dates get single quotes, strings get double quotes, and any other type is inserted bare.
        if (fieldType.equals("date")) {
            q = "\'";
        } else if (fieldType.equals("string")) {
            q = "\"";
        }
        condition.append(q).append(value).append(q);
        return condition.toString();
    }
    
    private XmlElement loadXmlMap(String resouceName) {
        BufferedReader reader = null;
        try {
            // Read as Cp1251; an IOException while reading is rethrown unchecked, and the reader
            // is closed either way.
            reader = new BufferedReader(new InputStreamReader(BIC.class.getResourceAsStream(resouceName), "Cp1251"));
            return new XmlElement().read(reader);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            closeQuietly(reader);
        }
    }
    
    private void closeQuietly(Reader r) {
        if (r != null) {
            try {
                r.close();
            } catch (IOException ex2) {}
        }
    }
    
    /**
     * Builds "debit P v L credit P v", where P is the operand's operator text and L is its
     * logic_operand joiner from the mapping.
     */
    private StringBuffer buildDebitCredit(String value, String operand) {
        StringBuffer condition = new StringBuffer();
        String sign = findOperandJavaName(operand);
        condition.append("debit");
        condition.append(sign);
        condition.append(value);
        condition.append(" ").append(findOperandLogic(operand)).append(" ");
        condition.append("credit");
        condition.append(sign);
        condition.append(value);
        return condition;
    }
    
}
