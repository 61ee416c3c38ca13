package com.melrinia.sinker.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Поле контента документа, содержащее массив записей.
 */
class ContentFields extends ContentField {

    /**
     * Поля, входящие в контент поля
     * */
    private List<ContentField> fields;

    /**
     * Создание спискового поля
     *
     * @param id          идентификатор поля
     * @param name        наименование поля
     * @param description описание поля
     * @param fields      список полей
     */
    ContentFields(int id, String name, String description, boolean required, List<ContentField> fields) {
        // The online name equals the name, the formater "list" makes the type TFT_LIST, and there
        // is no class field.
        super(id, name, name, description, required, "list", "", false, null, false);
        this.fields = fields;
    }

    /**
     * Запрашивает список полей контента
     *
     * @return список полей контента
     */
    @Override
    public List<ContentField> getFields() {
        return this.fields;
    }

    /**
     * Количество полей списка
     *
     * @return количество полей списка
     */
    @Override
    public int getFieldCount() {
        return this.fields.size();
    }

    @Override
    String getStringValue(Object[] values) {
        // A list field has no single string form. Use getExportedValue or the record accessors in
        // ContentMeta instead.
        throw new IllegalStateException("Поле '" + this.getName() + "' является списочным и не может преобразовать значение к строке");
    }

    @Override
    Object getTypedValue(String value) {
        throw new IllegalStateException("Поле '" + this.getName() + "' является списочным и не может преобразовать значение '" + value + "' к заданому типу");
    }

    /**
     * Возвращается значение в формате для выгрузки
     *
     * @param values значения
     * @return String/Number/Date для простых типов и List[Map[String, Object]] для списков
     */
    @Override
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> getExportedValue(final Object[] values) {
        final List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
        // Missing or non-array values give an empty list, never null.
        if (values == null || values.length <= getId()) {
            return ret;
        }

        final Object listVal = values[getId()];
        if (!(listVal instanceof Object[])) {
            return ret;
        }

        for (final Object recordVal : (Object[]) listVal) {
            // Each record is expected to be an Object[]. Any other element throws
            // ClassCastException.
            final Object[] record = (Object[]) recordVal;

            // Each record becomes one map keyed by field name. Nested fields resolve their values
            // by their own id within the record array.
            final Map<String, Object> fields = new HashMap<String, Object>(record.length);
            // The map is added before it is filled, so the row order of the source array is
            // preserved.
            ret.add(fields);

            for (final ContentField field : this.fields) {
                fields.put(field.getName(), field.getExportedValue(record));
            }
        }

        return ret;
    }
}
