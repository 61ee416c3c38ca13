package com.melrinia.sinker.content;

import com.melrinia.sinker.util.DateUtils;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Поле контента документа
 */
public class ContentField {

    private final int id;
    private final String name;
    private final String onlineName;
    private final String description;
    private final boolean required;
    private final String formater;
    private final String formatRule;
    private final boolean excluded;

    private final ContentFieldType fieldType;
    private final Field classField;

    private boolean restrictChars;

    /**
     * Создание поля
     *
     * @param id
     * @param name
     * @param onlineName
     * @param description
     * @param required
     * @param formater
     * @param formatRule
     * @param excluded
     * @param classField
     * @param restrictChars
     */
    public ContentField(int id, String name, String onlineName, String description, boolean required, String formater, String formatRule, boolean excluded, Field classField, boolean restrictChars) {
        this.id = id;
        this.name = name;
        this.onlineName = onlineName;
        this.description = description;
        this.required = required;
        this.formater = formater;
        this.formatRule = formatRule;
        this.excluded = excluded;
        this.fieldType = ContentFieldType.resolveFieldType(formater, formatRule);
        this.classField = classField;
        this.restrictChars = restrictChars;
    }

    /**
     * Запрашивает идентификатор поля
     */
    public int getId() {
        return this.id;
    }

    /**
     * Получить признак обязательности заполнения поля
     */
    public boolean isRequired() {
        return this.required;
    }

    /**
     * Запрашивает наименование поля
     */
    public String getName() {
        return this.name;
    }

    /**
     * Наименование поля внутри документа, если документ создавался через онлайн
     */
    public String getOnlineName() {
        return this.onlineName;
    }

    /**
     * Запрашивает описание поля
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Формат хранения данных
     */
    public String getFormater() {
        return this.formater;
    }

    /**
     * Правило форматирования значения поля
     */
    public String getFormatRule() {
        return this.formatRule;
    }

    public boolean isExcluded() {
        return this.excluded;
    }

    /**
     * Запрашивает тип поля
     */
    public ContentFieldType getFieldType() {
        return this.fieldType;
    }

    /**
     * Проверяет является ли поле полем с группой полей
     * @return {@code true} если поле является групповым
     */
    public boolean isListField() {
        return ContentFieldType.TFT_LIST == this.fieldType;
    }

    public List<ContentField> getFields() {
        return Collections.emptyList();
    }

    public int getFieldCount() {
        return 0;
    }

    /**
     * Запрашивает поле класса, соответствующее данному полю контента.
     * @return поле класса, или {@code null}, если не задана информация о классе.
     * @see Field
     */
    public Field getClassField() {
        return classField;
    }

    /**
     * Несёт ли поле ограничение на набор допустимых символов.
     * @return {@code true} если ограничения на допустимые символы есть.
     */
    public boolean isRestrictChars() {
        return restrictChars;
    }

    /**
     * Приводит значения к строковому виду в соответсвии с типом описанным в конфиге
     *
     * @param values - значение поля
     * @return строка из значения
     */
    String getStringValue(Object[] values) {
        // The id doubles as the index into the values array, so a short or null array yields null
        // rather than an out-of-bounds error.
        return (values == null || values.length <= id) ? null : convertToString(this, values[id]);
    }

    /**
     * Преобразует строку в зависимости от типа поля
     *
     * @param value - значение
     * @return значение в зависимости от типа поля
     */
    Object getTypedValue(final String value) {
        // Both null and empty input count as "no value", so a blank string is never parsed.
        if ((value == null) || value.isEmpty()) {
            return null;
        }
        // String fields return the input unchanged, even when the bound class field is numeric or
        // a date.
        if (ContentFieldType.TFT_STRING == this.fieldType) {
            return value;
        }

        // When a class field is bound, its Java type takes precedence over the configured type. An
        // "i" number bound to an Integer field yields an Integer, not a Long.
        if (classField != null) {
            if (int.class == classField.getType() || Integer.class == classField.getType()) {
                // Integer.valueOf and Long.valueOf reject decimals and values out of range with
                // NumberFormatException. That exception is not caught here.
                return Integer.valueOf(value);
            }
            if (long.class == classField.getType() || Long.class == classField.getType()) {
                return Long.valueOf(value);
            }
            if (BigDecimal.class == classField.getType()) {
                return new BigDecimal(value);
            }
            if (Date.class == classField.getType()) {
                return ContentFieldType.TFT_TIMESTAMP == this.fieldType ? parseDateTime(value) : parseDate(value);
            }
        }

        // Only reached when there is no class field or its type matched none of the checks above.
        if (ContentFieldType.TFT_DATE == this.fieldType) {
            return parseDate(value);
        }
        if (ContentFieldType.TFT_TIMESTAMP == this.fieldType) {
            return parseDateTime(value);
        }
        if (ContentFieldType.TFT_REAL == this.fieldType) {
            return new BigDecimal(value);
        }
        if (ContentFieldType.TFT_INTEGER == this.fieldType) {
            return Long.valueOf(value);
        }

        // TFT_LIST ends up here, because a list value cannot come from a single string.
        throw new RuntimeException("Unsupported type code: " + this.fieldType);
    }

    /**
     * Парсит дату
     *
     * @param value строка с представлением даты.
     * @return распаршенная дата.
     */
    private Date parseDate(final String value) {
        final Date ret;
        // A null result from DateUtils.parseDate means the format is invalid. It is turned into an
        // exception so callers never receive a null date for non-empty input.
        if ((ret = DateUtils.parseDate(value, false)) == null) {
            throw new IllegalStateException("Невалидный формат даты: '" + value + "'");
        }
        return ret;
    }

    /**
     * Парсит дату с точностью до минут
     *
     * @param value строка с представлением даты.
     * @return распаршенная дата.
     */
    private Date parseDateTime(final String value) {
        final Date ret;
        // Parsing starts at position 0 with no end check, so trailing text after a valid timestamp
        // is accepted silently.
        if ((ret = DateUtils.getTSDF().parse(value, new ParsePosition(0))) == null) {
            throw new IllegalStateException("Невалидный формат даты: '" + value + "'");
        }
        return ret;
    }

    /**
     * Возвращается значение в формате для выгрузки
     *
     * @param values значения
     * @return String/Number/Date для простых типов и List[Map[String, Object]] для списков
     */
    @SuppressWarnings("unchecked")
    <T> T getExportedValue(final Object[] values) {
        return (values == null || values.length <= id) ? null : (T) convertToExportedValue(values[id]);
    }

    /**
     * Преобразует значение в строку в зависимости от типа
     *
     * @param value значение
     * @return для строки возвращается null, если значение пустое, иначе возвращается само значение
     */
    public static String convertToString(final ContentField field, final Object value) {
        // A null field also yields null, so lookups by name that miss an unknown field do not
        // throw.
        if (value == null || field == null) {
            return null;
        }
        if (value instanceof String) {
            final String ret = value.toString();
            // An empty string is treated as absent, which lets the caller's default value apply.
            if (ret.isEmpty()) {
                return null;
            }

            return ret;
        } else if (value instanceof BigDecimal) {
            // toPlainString avoids exponent notation, so 1E+3 comes out as "1000".
            return ((BigDecimal) value).toPlainString();
        } else if (value instanceof Number) {
            return value.toString();
        } else if (value instanceof Date) {
            // A Date in a field that is neither DATE nor TIMESTAMP falls through to the exception
            // below.
            if (ContentFieldType.TFT_DATE == field.getFieldType()) {
                // A new formatter is created on each call because SimpleDateFormat is not
                // thread-safe.
                return new SimpleDateFormat("dd.MM.yyyy").format((Date) value);
            } else if (ContentFieldType.TFT_TIMESTAMP == field.getFieldType()) {
                return new SimpleDateFormat("dd.MM.yyyy HH:mm").format((Date) value);
            }
        }

        throw new IllegalStateException("Невозможно привести значение в поле '" + field.getName() + "' к строке. Значение: " + value);
    }

    /**
     * Преобразует значение в зависимости от типа
     *
     * @param value значение
     * @return значение в зависимости от типа
     */
    private Object convertToExportedValue(final Object value) {
        if (value == null) {
            return null;
        }
        if (ContentFieldType.TFT_STRING == fieldType) {
            // This is a fixed-text field with rule "1;!01", exported as a Boolean when the value
            // is exactly "1" or "0". Any other value stays a string.
            if ("1;!01".equals(formatRule) && "fixed-text".equals(formater)) {
                if ("1".equals(value)) {
                    return Boolean.TRUE;
                }
                if ("0".equals(value)) {
                    return Boolean.FALSE;
                }
            }
            // Assumes string-typed fields hold String values. Anything else throws
            // ClassCastException here.
            if (((String) value).isEmpty()) {
                return null;
            }
            return value;
        }

        if (ContentFieldType.TFT_INTEGER == fieldType) {
            // Integers are exported as BigInteger, whatever numeric class the value held. For
            // example, Long 42 becomes BigInteger 42.
            return new BigInteger(value.toString());
        }

        return value;
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append("ID=").append(id).append("\n");
        buf.append("NAME=").append(name).append("\n");
        buf.append("REQUIRED=").append(required).append("\n");
        buf.append("FORMATER=").append(formater).append("\n");
        buf.append("FORMAT_RULE=").append(formatRule).append("\n");
        buf.append("EXCLUDE=").append(excluded);
        return buf.toString();
    }
}
