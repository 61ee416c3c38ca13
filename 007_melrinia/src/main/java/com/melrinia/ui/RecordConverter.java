/*
 * Converts records between typed object arrays and their text forms: DocumentContent,
 * KeyValueContent and EncodedText. In the arrays each scalar field is a String, Date, BigDecimal
 * or Long (null when empty), and each repeated field is an Object[] of rows, each row itself an
 * Object[] of scalars. Field types come from an XML type definition. registerType reads that
 * definition into two static caches, a Vector of ColumnType per type (with a nested Vector for a
 * list field) and a template DocumentContent, and getFieldTypes and getTemplate fill the caches on
 * a miss through findType. Text keys are the field position "i", or "i.j.k" for column k of row j
 * of repeated field i.
 */
package com.melrinia.ui;

import com.melrinia.document.DocumentContent;

import com.melrinia.util.DocumentTypes;
import com.melrinia.util.XmlElement;

import com.melrinia.sinker.SinkerServer;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class RecordConverter
{
    /**
     * Date fields use day.month.year; timestamp fields add hours and minutes, so seconds are lost
     * when formatting.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    private static final DecimalFormat decimalFormat = new DecimalFormat();
    /**
     * Maps a type name to the Vector of field types built by readFieldTypes.
     */
    private static final Hashtable fieldTypesByName;
    /**
     * Maps a type name to the template DocumentContent built from the same definition.
     */
    private static final Hashtable templatesByName;

    /**
     * Configures decimalFormat with '.' as separator, exactly two fraction digits and no grouping,
     * so 1234.5 would print as 1234.50.
     */
    static
    {
        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
        formatSymbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(formatSymbols);
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setGroupingUsed(false);

        fieldTypesByName = new Hashtable();
        templatesByName = new Hashtable();
    }
    
    public static Vector getFieldTypes( String resourceName )
    {
        Vector types = (Vector) fieldTypesByName.get(resourceName);
        if(types == null)
        {
            // A missing "struct/" type is an error rather than a load, so such types must reach
            // the cache through registerType first.
            if (resourceName.startsWith("struct/"))
            {
                throw new RuntimeException("Type definition '" + resourceName + "' is not found.");
            }
            // registerType stores the entry under the definition's TYPE property, so this second
            // lookup finds it only when that property equals resourceName; otherwise null is
            // returned.
            registerType(findType(resourceName));
            types = (Vector) fieldTypesByName.get(resourceName);
        }
        return types;
    }

    public static DocumentContent getTemplate( String resourceName )
    {
        DocumentContent template = (DocumentContent) templatesByName.get(resourceName);
        if(template == null)
        {
            registerType(findType(resourceName));
            template = (DocumentContent) templatesByName.get(resourceName);
        }
        // Returns a new DocumentContent constructed from the cached template, not the cached
        // instance.
        return new DocumentContent(template);
    }
    
    /** The type the program registered in DocumentTypes (Synchronizer.update's references), else the bank's. */
    private static XmlElement findType( String resourceName )
    {
        XmlElement type = DocumentTypes.getDefinition(resourceName);
        return type != null ? type : SinkerServer.getEntityResource(resourceName);
    }

    public static void registerType( XmlElement type )
    {
        // The cache key is the definition's TYPE property. The steps run in order: field types,
        // then template, then DocumentTypes. An exception at any step is logged and rethrown as a
        // RuntimeException carrying only its message, and entries already put stay cached.
        String typeName = type.getProperty("TYPE");
        try
        {
            fieldTypesByName.put(typeName, readFieldTypes(type));
            templatesByName.put(typeName, new DocumentContent(type, "Cp1251"));
            // the records build their named forms from DocumentTypes' copy of the type
            DocumentTypes.register(type);
        }
        catch (Exception ex)
        {
            SinkerServer.logError(ex);
            throw new RuntimeException(ex.getMessage());
        }
    }

    /** Преобразование строки в массив объектов BigDecimal, Date, Long, String */
    public static Object[] toObjects( DocumentContent docBody )
    {
        // The types come from the document's own type name.
        return toObjects(docBody, getFieldTypes(docBody.getType()));
    }
    
    public static Object[] fromRecord(String resourceName, KeyValueContent record)
    {
        Vector types = getFieldTypes(resourceName);
        Object[] objects = new Object[types.size()];

        // The array length follows the type definition, not the record, so keys beyond the defined
        // fields are ignored.
        for(int i = 0; i < objects.length; i++)
        {
            Object type = types.elementAt(i);
            if(type instanceof Vector)
            {
                // The field position becomes the key prefix, so field 2 reads "2.0.0", "2.0.1" and
                // so on.
                objects[i] = readRepeated(record, Integer.toString(i), (Vector) type);
            }
            else
            {
                String value = record.getString(Integer.toString(i));
                if(value == null || value.length() == 0)
                {
                    objects[i] = null;
                }
                else
                {
                    objects[i] = parseValue(value, (ColumnType) type);
                }
            }
        }
        return objects;
    }

    /**
     * Reads rows until the first row that lacks any of its field keys, and that row is dropped
     * even if partly present. With two columns and keys "2.0.0", "2.0.1", "2.1.0", one row is
     * returned. No rows give an empty array, not null.
     */
    private static Object[] readRepeated(KeyValueContent record, String keyPrefix, Vector recordTypes)
    {
        Vector rows = new Vector();

        int fieldCount = recordTypes.size();

        loop:
        for(int repeatIdx = 0; ; repeatIdx++)
        {
            String fieldKeyPrefix = keyPrefix + '.' + repeatIdx + '.';
            Object[] fields = new Object[fieldCount];
            for(int fieldIdx = 0; fieldIdx < fieldCount; fieldIdx++)
            {
                String fieldKey = fieldKeyPrefix + fieldIdx;
                if( !record.containsKey(fieldKey) )
                {
                    break loop;
                }
                String value = record.getString(fieldKey);
                if(value == null || value.length() == 0)
                {
                    fields[fieldIdx] = null;
                }
                else
                {
                    fields[fieldIdx] = parseValue(value, (ColumnType) recordTypes.elementAt(fieldIdx));
                }
            }
            rows.addElement(fields);
        }
        Object[] array = new Object[rows.size()];
        rows.copyInto(array);
        return array;
    }

    private static Object parseValue(String value, ColumnType type)
    {
        if(type == ColumnType.STRING_TYPE)
        {
            return value;
        }
        else if(type == ColumnType.DATE_TYPE)
        {
            // Parsing with a ParsePosition returns null instead of throwing on failure, and
            // ignores any text after a valid prefix.
            Date result = dateFormat.parse(value, new ParsePosition(0));
            if(result == null)
            {
                throw new RuntimeException(Messages.getMessage("IncorrectDateValue", value));
            }
            return result;
        }
        else if(type == ColumnType.TIMESTAMP_TYPE)
        {
            Date result = dateTimeFormat.parse(value, new ParsePosition(0));
            if(result == null)
            {
                throw new RuntimeException(Messages.getMessage("IncorrectDateValue", value));
            }
            return result;
        }
        else if(type == ColumnType.REAL_TYPE)
        {
            // Malformed numbers throw NumberFormatException from BigDecimal or Long.
            return new BigDecimal(value);
        }
        else if(type == ColumnType.INTEGER_TYPE)
        {
            return new Long(value);
        }
        else
        {
            // LIST_TYPE and any other type end here.
            throw new RuntimeException("Unsupported type code: " + type);
        }
    }

    public static KeyValueContent toRecord(Object[] objects)
    {
    	return toRecordTyped(objects, null);
    }

    /**
     * With a null resourceName every column type is null, so Dates are written date-only and
     * timestamps lose their time part. With a name, array positions must match the definition: a
     * nested array at a scalar position fails the Vector cast.
     */
    public static KeyValueContent toRecordTyped(Object[] objects, String resourceName)
    {
        Vector types = resourceName != null ? getFieldTypes(resourceName) : null;

        KeyValueContent record = new KeyValueContent("");
        // Кладем данные в KeyValueContent
        for(int i = 0; i < objects.length; i++)
        {
            Object fieldValue = objects[i];
            if(fieldValue instanceof Object[])
            {
                Object[] rows = (Object[]) fieldValue;

                Vector rowTypes = types != null ? (Vector) types.get(i) : null;
                for(int j = 0; j < rows.length; j++)
                {
                    Object[] fields = (Object[]) rows[j];
                    for(int k = 0; k < fields.length; k++)
                    {
                        ColumnType columnType = rowTypes != null ? (ColumnType) rowTypes.get(k) : null;
                        // Field 3, row 1, column 0 gets the key "3.1.0".
                        record.putField("" + i + '.' + j + '.' + k, formatValue(fields[k], columnType));
                    }
                }
            }
            else
            {
                ColumnType columnType = types != null ? (ColumnType) types.get(i) : null;
                record.putField(Integer.toString(i), formatValue(fieldValue, columnType));
            }
        }
        return record;
    }

    /**
     * Uses the same keys as toRecordTyped, but is always typed and writes into Cp1251 EncodedText;
     * objects beyond the defined fields make types.get throw.
     */
    public static EncodedText toStruct(Object[] objects, String resourceName)
    {
        Vector types = getFieldTypes(resourceName);

        EncodedText encodedText = new EncodedText("Cp1251");

        // Кладем данные в EncodedText
        for(int i = 0; i < objects.length; i++)
        {
            Object fieldValue = objects[i];

            if(fieldValue instanceof Object[])
            {
                Object[] rows = (Object[]) fieldValue;
                for(int j = 0; j < rows.length; j++)
                {
                    Object[] fields = (Object[]) rows[j];

                    Vector rowTypes = (Vector) types.get(i);
                    for(int k = 0; k < fields.length; k++)
                    {
                        Object columnType = rowTypes.get(k);
                        encodedText.putField("" + i + '.' + j + '.' + k, formatValue(fields[k], columnType));
                    }
                }
            }
            else
            {
                Object columnType = types.get(i);
                encodedText.putField(Integer.toString(i), formatValue(fieldValue, columnType));
            }
        }
        return encodedText;
    }
    
    public static DocumentContent buildRecord(String resourceName, Object[] objects)
    {
        // Starts from the type's template, then overwrites scalar fields by position and repeated
        // fields by position, row and column.
        DocumentContent record = getTemplate(resourceName);
        Vector types = getFieldTypes(resourceName);
        for(int i = 0; i < objects.length; i++)
        {
            Object fieldValue = objects[i];
            if(fieldValue instanceof Object[])
            {
                Object[] rows = (Object[]) fieldValue;

                for(int j = 0; j < rows.length; j++)
                {
                    Object[] fields = (Object[]) rows[j];
                    for(int k = 0; k < fields.length; k++)
                    {
                        // Repeated values are written with their column types, so timestamps keep
                        // their time part.
                        record.setFieldValueByIdx(Integer.toString(i), j, Integer.toString(k), formatValue(fields[k], ((Vector) types.get(i)).get(k)));
                    }
                }
            }
            else
            {
                // Positions past the definition are formatted untyped rather than failing.
                record.setValueByIdx(Integer.toString(i), formatValue(fieldValue, i < types.size() ? types.get(i) : null));
            }
        }
        return record;
    }

    public static DocumentContent buildRecord(String resourceName, KeyValueContent record)
    {
        // The record's text is parsed into typed objects and formatted again, so malformed values
        // fail here and values are rewritten in the formats above.
        return buildRecord(resourceName, fromRecord(resourceName, record));
    }

    public static String formatValue(Object object)
    {
        return formatValue(object, null);
    }
    
    /**
     * The column type matters only for Date: TIMESTAMP_TYPE selects the date-time pattern, and
     * anything else, including null, selects the date-only one.
     */
    public static String formatValue(Object object, Object columnType)
    {
        if( object == null )
        {
            return "";
        }
        else if(object instanceof String)
        {
            return (String) object;
        }
        else if(object instanceof Date)
        {
            if(columnType == ColumnType.TIMESTAMP_TYPE)
            {
                return dateTimeFormat.format((Date) object);
            }
            else
            {
                return dateFormat.format((Date) object);
            }
        }
        else if(object instanceof BigDecimal)
        {
            // toPlainString avoids exponent notation: a BigDecimal of 1E+3 prints as "1000".
            return ((BigDecimal) object).toPlainString();
        }
        else if(object instanceof Integer)
        {
            return object.toString();
        }
        else if(object instanceof Long)
        {
            return object.toString();
        }
        else
        {
            // Other classes, such as Double, are rejected.
            throw new RuntimeException("Unsupported type: " + object.getClass());
        }
    }

    private static Object[] toObjects(DocumentContent docBody, Vector types)
    {
        // getIDS must list "0", "1", ... in position order; any gap or other order throws the
        // Assert exception.
        String[] fieldKeys = docBody.getIDS();

        Object[] objects = new Object[fieldKeys.length];

        for(int i = 0; i < fieldKeys.length; i++)
        {
            String key = fieldKeys[i];
            if(Integer.parseInt(key) != i)
            {
                throw new RuntimeException("Assert: " + key + "!=" + i);
            }
            if(types.elementAt(i) instanceof Vector)
            {
                Vector rowTypes = (Vector) types.elementAt(i);
                // A repeated field is addressed by name: its position maps to a field name, whose
                // row count and per-row DocumentContent are read and converted recursively with
                // the row types.
                String repeatKey = docBody.getFieldNameByIdx(key);
                int rowCount = docBody.getFieldRecordCount(repeatKey);
                Object[] rows = new Object[rowCount];
                for(int j = 0; j < rowCount; j++)
                {
                    rows[j] = toObjects(docBody.getFieldRecord(repeatKey, j), rowTypes);
                }
                objects[i] = rows;
            }
            else
            {
                ColumnType type = (ColumnType) types.elementAt(i);
                String value = docBody.getValueByIdx(key);
                if(value == null || value.length() == 0)
                {
                    objects[i] = null;
                }
                else
                {
                    // Uses the same per-type parsing as parseValue.
                    if(type == ColumnType.STRING_TYPE)
                    {
                        objects[i] = value;
                    }
                    else if(type == ColumnType.DATE_TYPE)
                    {
                        objects[i] = dateFormat.parse(value, new ParsePosition(0));
                        if(objects[i] == null)
                        {
                            throw new RuntimeException(Messages.getMessage("IncorrectDateValue", value));
                        }
                    }
                    else if(type == ColumnType.TIMESTAMP_TYPE)
                    {
                        objects[i] = dateTimeFormat.parse(value, new ParsePosition(0));
                        if(objects[i] == null)
                        {
                            throw new RuntimeException(Messages.getMessage("IncorrectDateValue", value));
                        }
                    }
                    else if(type == ColumnType.REAL_TYPE)
                    {
                        objects[i] = new BigDecimal(value);
                    }
                    else if(type == ColumnType.INTEGER_TYPE)
                    {
                        objects[i] = new Long(value);
                    }
                    else
                    {
                        throw new RuntimeException("Unsupported type code: " + type);
                    }
                }
            }
        }
        return objects;
    }

    /**
     * Only "field" children count, and their ids must run 0, 1, 2 in document order; ids 0 then 2
     * throw "Assert: 2!=1". A LIST_TYPE field recurses into its own children and yields a nested
     * Vector at that position, for example a string type, then a Vector of row types, then a date
     * type.
     */
    private static Vector readFieldTypes(XmlElement typeEl)
    {
        Vector recordDef = new Vector();

        Vector fields = typeEl.getChildren();
        for(int i = 0, id = 0, n = fields.size(); i < n; i++)
        {
            XmlElement fieldEl = (XmlElement) fields.elementAt(i);
            if(fieldEl.getTagName().equals("field"))
            {
                FormatDescriptor fd = new FormatDescriptor(fieldEl);
                if(fd.id != id)
                {
                    throw new RuntimeException("Assert: " + fd.id + "!=" + id);
                }
                if(fd.formatter == ColumnType.LIST_TYPE)
                {
                    recordDef.addElement(readFieldTypes(fieldEl));
                }
                else
                {
                    recordDef.addElement(fd.formatter);
                }
                id++;
            }
        }
        return recordDef;
    }
}
