package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;
import com.melrinia.ui.ColumnType;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Реестр описаний типов документов и справочников: шаблоны DocumentData по имени типа
 * (атрибут "type" элемента &lt;document&gt;).
 * <p>
 * A stored record holds its fields as an array indexed by field id ("0", "1", ...): String, Date,
 * BigDecimal or Long by the field's formatter, and for a "list" field an array of rows, each row an
 * array of the nested fields. The flat form keys the values "i", and "i.row.field" for list rows.
 */
public final class DocumentTypes {
    private static final Hashtable types = new Hashtable();
    private static final Hashtable fieldTypes = new Hashtable();
    private static final Hashtable fieldKinds = new Hashtable();
    private static final Hashtable definitions = new Hashtable();

    private DocumentTypes() {}

    /** Registers the definition under its type name; a later definition of the same type replaces it. */
    public static void register(XmlElement definition) {
        DocumentData template = new DocumentData(definition, "Cp1251");
        types.put(template.getType(), template);
        fieldTypes.put(template.getType(), readFieldTypes(definition));
        fieldKinds.put(template.getType(), readFieldKinds(definition));
        definitions.put(template.getType(), definition);
    }

    /** The registered definition of the type, or null for an unknown type. */
    public static XmlElement getDefinition(String type) {
        return (XmlElement) definitions.get(type);
    }

    /**
     * Value kinds (ui.ColumnType) by field id, as ExpressionBuilder reads them: a number field is
     * INTEGER when its formater-rule holds 'i', else REAL; date is DATE, list LIST, the rest STRING.
     */
    public static Vector parseKinds(String type) {
        load(type);
        Vector v = (Vector) fieldKinds.get(type);
        if (v == null) {
            throw new IllegalArgumentException("Type definition '" + type + "' is not found.");
        }
        return v;
    }


    /** A record's text field as a content value: null gives "". */
    public static String asString(String value) {
        return value == null ? "" : value;
    }

    public static boolean isKnownType(String type) {
        return types.containsKey(type);
    }

    /** Returns an empty copy of the type's template, or null for an unknown type. */
    public static DocumentData getDocumentData(String type) {
        load(type);
        DocumentData template = (DocumentData) types.get(type);
        return template == null ? null : new DocumentData(template);
    }

    /**
     * Field formatters by field id; a list field gives a Vector of its row's formatters.
     */
    public static Vector getFieldTypes(String type) {
        load(type);
        Vector v = (Vector) fieldTypes.get(type);
        if (v == null) {
            throw new IllegalArgumentException("Type definition '" + type + "' is not found.");
        }
        return v;
    }

    /** The type's template filled from the record's field array. */
    public static DocumentData createDocumentData(String type, Object[] content) {
        DocumentData data = getDocumentData(type);
        if (data == null) {
            throw new IllegalArgumentException("Type definition '" + type + "' is not found.");
        }
        if (content != null) {
            data.applyContent(toDefaultContent(content, getFieldTypes(type)));
        }
        return data;
    }

    /** A bank's document type not met yet in this process is loaded as the local server's loaders do. */
    private static void load(String type) {
        if (type != null && type.startsWith("doc/") && !isKnownType(type)) {
            com.melrinia.sinker.Handler.getDocDefenition(type);
        }
    }

    /** The flat form of a field array, without the type: dates are written as dd.MM.yyyy. */
    public static DefaultContent toDefaultContent(Object[] content) {
        return toDefaultContent(content, null);
    }

    private static DefaultContent toDefaultContent(Object[] content, Vector formats) {
        DefaultContent record = new DefaultContent("");
        if (content == null) {
            return record;
        }
        for (int i = 0; i < content.length; i++) {
            Object value = content[i];
            Object format = formats != null && i < formats.size() ? formats.get(i) : null;
            if (value instanceof Object[]) {
                Object[] rows = (Object[]) value;
                Vector rowFormats = format instanceof Vector ? (Vector) format : null;
                for (int j = 0; j < rows.length; j++) {
                    Object[] fields = (Object[]) rows[j];
                    for (int k = 0; k < fields.length; k++) {
                        Object fieldFormat = rowFormats != null && k < rowFormats.size() ? rowFormats.get(k) : null;
                        record.set("" + i + '.' + j + '.' + k, formatValue(fields[k], fieldFormat));
                    }
                }
            } else {
                record.set(Integer.toString(i), formatValue(value, format));
            }
        }
        return record;
    }

    /** The record's field array read from its flat form through the type's field formatters. */
    public static Object[] toContentArray(String type, DefaultContent content) {
        Vector formats = getFieldTypes(type);
        Object[] objects = new Object[formats.size()];
        for (int i = 0; i < objects.length; i++) {
            Object format = formats.get(i);
            if (format instanceof Vector) {
                Vector rowFormats = (Vector) format;
                String id = Integer.toString(i);
                Vector rows = new Vector();
                for (int j = 0; hasRow(content, id, j); j++) {
                    Object[] fields = new Object[rowFormats.size()];
                    for (int k = 0; k < fields.length; k++) {
                        fields[k] = parseValue(content.getValue(id + '.' + j + '.' + k), rowFormats.get(k));
                    }
                    rows.addElement(fields);
                }
                objects[i] = rows.toArray();
            } else {
                objects[i] = parseValue(content.getValue(Integer.toString(i)), format);
            }
        }
        return objects;
    }

    private static boolean hasRow(DefaultContent content, String id, int row) {
        String prefix = id + '.' + row + '.';
        for (int n = 0; n < content.getNumKeys(); n++) {
            String key = content.getKey(n);
            if (key != null && key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static Object parseValue(String value, Object format) {
        if (value == null || value.length() == 0) {
            return null;
        }
        if ("date".equals(format) || "datetime".equals(format)) {
            SimpleDateFormat df = new SimpleDateFormat("datetime".equals(format) ? "dd.MM.yyyy HH:mm" : "dd.MM.yyyy");
            Date result = df.parse(value, new ParsePosition(0));
            if (result == null) {
                throw new IllegalArgumentException("Incorrect date value: " + value);
            }
            return result;
        }
        if ("amount".equals(format) || "number".equals(format)) {
            return new BigDecimal(value);
        }
        return value;
    }

    private static String formatValue(Object value, Object format) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("datetime".equals(format) ? "dd.MM.yyyy HH:mm" : "dd.MM.yyyy")
                    .format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    private static Vector readFieldKinds(XmlElement typeEl) {
        Vector kinds = new Vector();
        Vector fields = typeEl.getChildren();
        for (int i = 0; i < fields.size(); i++) {
            XmlElement field = (XmlElement) fields.elementAt(i);
            if (!field.getTagName().equals("field")) {
                continue;
            }
            String formatter = field.getProperty("formater", "");
            if (formatter.equalsIgnoreCase("number")) {
                kinds.addElement(field.getProperty("formater-rule", "").indexOf('i') != -1 ? ColumnType.INTEGER_TYPE : ColumnType.REAL_TYPE);
            } else if (formatter.equalsIgnoreCase("date")) {
                kinds.addElement(ColumnType.DATE_TYPE);
            } else if (formatter.equalsIgnoreCase("list")) {
                kinds.addElement(ColumnType.LIST_TYPE);
            } else {
                kinds.addElement(ColumnType.STRING_TYPE);
            }
        }
        return kinds;
    }

    private static Vector readFieldTypes(XmlElement typeEl) {
        Vector formats = new Vector();
        Vector fields = typeEl.getChildren();
        for (int i = 0; i < fields.size(); i++) {
            XmlElement field = (XmlElement) fields.elementAt(i);
            if (!field.getTagName().equals("field")) {
                continue;
            }
            String formatter = field.getProperty("formater");
            if ("list".equals(formatter)) {
                formats.addElement(readFieldTypes(field));
            } else {
                formats.addElement(formatter == null ? "" : formatter);
            }
        }
        return formats;
    }
}
