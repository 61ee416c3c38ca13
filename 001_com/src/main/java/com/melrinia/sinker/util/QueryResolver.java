package com.melrinia.sinker.util;

import com.melrinia.sinker.core.BIC;
import com.melrinia.util.XmlElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Служебный класс для перевода фильтров портала в Jeeves.
 */
public class QueryResolver {
    /** Аттрибут "f_name" тега "field" файла extended_fields_map.xml */
    private final String FIELD_NAME = "f_name";

    /** Аттрибут "jf_name" тега "field" файла extended_fields_map.xml */
    private final String JEEVES_FIELD_NAME = "jf_name";

    /** Аттрибут "logic_operand" тега "operand" файла extended_fields_map.xml */
    private final String LOGIC_OPERAND = "logic_operand";

    /** Аттрибут "type" тега "field" файла extended_fields_map.xml */
    private final String FIELD_TYPE = "type";

    /** Тега maping в файле extended_fields_map.xml */
    private final XmlElement map = load("extended_fields_map.xml");

    /**
     * Узнать имя поля в Jeeves
     * @param fieldName - имя поля на портале
     * @return имя поля в Jeeves
     */
    private String getJeevesName(String fieldName) {
        // Fields listed under "exclude" give null, and buildAddQuery then adds no clause for them.
        XmlElement exlude = map.getSingleNode("exclude[@f_name=" + fieldName + "]");
        if (exlude != null) {
            return null;
        }

        XmlElement field = map.getSingleNode("field[@f_name=" + fieldName + "]");
        return field.getStringAttribute(JEEVES_FIELD_NAME);
    }

    /**
     * Преорбразовать Jeeves-динамический атрибут оператора
     * @param operand - оператор на портале
     * @return динамический Jeeves-аттрибут
     */
    private String getJeevesOperand(String operand) {
        XmlElement field = map.getSingleNode("operand[@f_name=" + operand + "]");
        return field.getStringAttribute(JEEVES_FIELD_NAME);
    }

    /**
     * Преорбразовать логический оператор в файле extended_fields_map.xml
     * @param operand - оператор на портале
     * @return логический оператор файла extended_fields_map.xml
     */
    private String getLogicOperand(String operand) {
        XmlElement field = map.getSingleNode("operand[@f_name=" + operand + "]");
        return field.getStringAttribute(LOGIC_OPERAND);
    }

    /**
     * Преорбразовать фильт в строку для доабвления в запрос Jeeves
     * @param fieldName - имя поля на портале
     * @param operand - оператор на портале
     * @param value - значение на портале
     * @return строку запроса
     */
    public String buildAddQuery(String fieldName, String operand, String value) {
        // A null result means the filter contributes nothing; callers must skip null rather than
        // append it.
        String _fieldName = getJeevesName(fieldName);
        if (_fieldName == null) {
            return null;
        }

        // The value is converted using the portal operator before any output, because some
        // operators replace the value entirely.
        value = getCorrectValue(fieldName, value, operand);
        StringBuffer buffer = new StringBuffer();

        // Each clause starts with " && ", so it can only be appended to an existing query.
        // Example: field type string, value abc gives " && (" + jf_name + jeevesOperand +
        // "\"abc\")".
        buffer.append(" && (");
        // Amount filters compare both debit and credit, joined by the operator's logic_operand,
        // e.g. "debit<op>100 <logic> credit<op>100".
        if (fieldName.equals("OPER_AMOUNT")) {
            buffer.append(makeAmount(value, operand));
        } else {
            buffer.append(_fieldName);
            buffer.append(getJeevesOperand(operand));
            buffer.append(value);
        }
        buffer.append(")");

        return buffer.toString();
    }

    /**
     * Преорбразовать значение на портале в значение, для dfwsobject
     * @param value - значение на портале
     * @param fieldName - имя поля
     * @param oper - имя оператора
     * @return  значение для использования в dfwsobject
     */
    private String getCorrectValue(String fieldName, String value, String oper) {
        StringBuffer result = new StringBuffer();
        // NOT_LIKE emits the literal "{2}" instead of the value, and EMPTY/NOT_EMPTY emit NULL,
        // regardless of what the user entered.
        if (oper.equals("NOT_LIKE")) {
            return "{2}";
        }
        if (oper.equals("EMPTY") || oper.equals("NOT_EMPTY")) {
            return "NULL";
        }

        XmlElement element = map.getSingleNode("field[@f_name=" + fieldName + "]");
        String type = element.getStringAttribute(FIELD_TYPE);
        String quotes = "";
        // Dates are wrapped in single quotes and strings in double quotes; any other type, such as
        // numbers, is inserted bare.
        if (type.equals("date")) {
            quotes = "'";
        } else if (type.equals("string")) {
            quotes = "\"";
        }

        result.append(quotes).append(value).append(quotes);
        return result.toString();
    }

    /**
     * Загрузить карту полей
     * @param map - путь в ресурсах
     * @return описание полей в XML
     */
    private XmlElement load(String map) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(BIC.class.getResourceAsStream(map), "Cp1251"));

            // The reader is closed in finally whether reading succeeds or fails; an error while
            // closing is ignored so it cannot hide the result or the original exception.
            return new XmlElement().read(reader);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            close(reader);
        }
    }

    /**
     * Закрыть поток.
     * @param reader - поток
     */
    private void close(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                //Do nothing...
            }
        }
    }

    /**
     * Преобразовате суммы в строку для dfwsobject
     * @param value - значение из портала
     * @param oper - оператор имени 
     * @return Преобразовате суммы в строку для dfwsobject
     */
    private StringBuffer makeAmount(String value, String oper) {
        StringBuffer result = new StringBuffer();
        // The same operator goes in front of both sides, so debit and credit are compared against
        // the same value.
        String operand = getJeevesOperand(oper);

        result.append("debit");
        result.append(operand);
        result.append(value);
        result.append(" ").append(getLogicOperand(oper)).append(" ");
        result.append("credit");
        result.append(operand);
        result.append(value);

        return result;
    }
}
