package com.melrinia.sinker.content;

import com.melrinia.ibank.print.document.data.InfDocumentMeta;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Модель описания контента документа
 */
public class ContentMeta implements InfDocumentMeta {

    /**
     * Соответствие кодов полей документа именам полей мета информации
     */
    private static final Map<String, String> META_FIELD_NAMES = initCodes();

    /**
     * Тип документа
     */
    private final String type;
    /**
     * Категория документа
     */
    private final String category;
    /**
     * Описание документа
     */
    private final String description;

    private final List<ContentField> fields;
    private final Map<Integer, ContentField> id2field;
    private final Map<String, ContentField> name2field;
    /**
     * Соответствие наименования поля документа полю тега
     */
    private final Map<String, ContentField> onlineName2field;
    private final Map<String, ContentMeta> listFields2Meta;
    private final MetaSection metaSection;
    private final KeyFieldInfo keyFieldInfo;
    private final boolean attachments;
    private final boolean drafts;

    /**
     * Создание описания контента документа
     *
     * @param type        тип документа
     * @param category    категория документа
     * @param description описание документа
     * @param fields      список описаний полей документа
     * @param metaSection дополнительные свойства документа
     * @param keyFieldInfo Информация о ключевом поле
     */
    ContentMeta(String type, String category, String description, List<ContentField> fields, MetaSection metaSection, KeyFieldInfo keyFieldInfo) {
        this.type = type;
        this.category = category;
        this.description = description;
        this.fields = fields;
        this.metaSection = metaSection;
        this.keyFieldInfo = keyFieldInfo;
        id2field = new HashMap<Integer, ContentField>();
        // Linked maps keep the configured field order for keySet. For duplicate names, the last
        // field wins.
        name2field = new LinkedHashMap<String, ContentField>();
        onlineName2field = new LinkedHashMap<String, ContentField>();
        listFields2Meta = new HashMap<String, ContentMeta>();
        // Each list field gets its own nested meta, whose type is "fieldName:parentType". This
        // lets records be handled like documents.
        for (final ContentField field : fields) {
            name2field.put(field.getName(), field);
            onlineName2field.put(field.getOnlineName(), field);
            id2field.put(field.getId(), field);
            if (field.isListField()) {
                final ContentMeta fieldMeta = new ContentMeta(field.getName() + ":" + type, "list-field",
                        "Списковое поле " + field.getName(), field.getFields(), null, null);
                listFields2Meta.put(field.getName(), fieldMeta);
            }
        }
        // Both flags depend only on whether the meta section contains these named fields.
        attachments = metaSection != null && metaSection.hasField("hasAttachments");
        drafts = metaSection != null && metaSection.hasField("hasDrafts");
    }

    /**
     * Запрашивает тип документа
     */
    public String getType() {
        return this.type;
    }

    /**
     * Запрашивает категорию документа
     */
    public String getCategory() {
        return this.category;
    }

    /**
     * Запрашивает описание документа
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Запрашивает информацию о ключевом поле
     */
    public KeyFieldInfo getKeyFieldInfo() {
        return keyFieldInfo;
    }

    /**
     * Запрашивает описания полей документа
     */
    public List<ContentField> getFields() {
        return this.fields;
    }

    /**
     * Запрашивает количество полей документа
     */
    public int getFieldCount() {
        return this.fields.size();
    }

    /**
     * Запрашивает список мета полей документа
     */
    public MetaSection getMetaSection() {
        return this.metaSection;
    }

    /**
     * Запрашивает описание поля мета информации документа по наименованию
     *
     * @param fieldName наименование поля
     * @return описание поля мета информации документа, или NULL
     */
    public MetaSectionField getMetaSectionField(String fieldName) {
        // metaSection may be null for list-field metas, and then this call throws
        // NullPointerException.
        return this.metaSection.getField(fieldName);
    }

    /**
     * Запрашивает признак наличия поля мета информации документа по наименованию
     *
     * @param fieldName наименование поля
     * @return true - поле существует, false - поле отсутствует
     */
    public boolean hasMetaSectionField(String fieldName) {
        return this.metaSection.hasField(fieldName);
    }

    /**
     * Запрашивает описание поля контента документа по имени
     *
     * @param name имя поля
     * @return описание поля документа или NULL
     */
    public ContentField getField(String name) {
        if (name == null) {
            return null;
        }

        // Document names are looked up in upper case, which assumes they are configured in upper
        // case. Online names are tried first as given, then in lower case.
        ContentField res = name2field.get(name.toUpperCase());
        if (res != null) {
            return res;
        }

        res = onlineName2field.get(name);
        if (res != null) {
            return res;
        }

        return onlineName2field.get(name.toLowerCase());
    }

    /**
     * Запрашивает описание поля контента документа по имени
     *
     * @param name имя поля
     * @return описание поля документа или NULL
     */
    public ContentFields getListField(String name) {
        // The cast throws ClassCastException if the name resolves to a non-list field.
        return (ContentFields) getField(name);
    }

    /**
     * Запрашивает описание поля контента документа по идентификатору
     *
     * @param id идентификатор поля
     * @return описание поля документа или NULL
     */
    public ContentField getField(int id) {
        return id2field.get(id);
    }

    /**
     * Запрашивает набор имен полей
     *
     * @return набор имен полей
     */
    public Set<String> keySet() {
        return name2field.keySet();
    }

    /**
     * Запрашивает описание записи внутри списочного поля
     *
     * @param fieldName имя списочного поля
     * @return описание полей записи или NULL
     */
    public ContentMeta getRecordMeta(String fieldName) {
        return listFields2Meta.get(fieldName);
    }

    /**
     * Запрашивает количество записей внутри списочного поля
     *
     * @param fieldName имя списочного поля
     * @param values    значения полей документа
     * @return количество записей списочного поля
     */
    public int getRecordCount(String fieldName, Object[] values) {
        final ContentField field = this.getField(fieldName);
        if (values == null || field == null || field.getId() >= values.length) {
            return 0;
        }

        final Object listVal = values[field.getId()];
        if (!(listVal instanceof Object[])) {
            return 0;
        }

        return ((Object[]) listVal).length;
    }

    /**
     * Запрашивает список значений указанной записи внутри списочного поля
     *
     * @param fieldName имя списочного поля
     * @param index     индекс записи, начиная с нуля
     * @param values    значения полей документа
     * @return массив значений записи, либо NULL
     */
    public Object[] getRecordValues(String fieldName, int index, Object[] values) {
        final ContentField field = this.getField(fieldName);
        if (values == null || field == null || field.getId() >= values.length) {
            return null;
        }

        final Object listVal = values[field.getId()];
        if (!(listVal instanceof Object[])) {
            return null;
        }
        final Object[] list = (Object[]) listVal;
        // Only the upper bound is checked, so a negative index throws.
        if (index >= list.length) {
            return null;
        }

        final Object recordVal = list[index];
        if (!(recordVal instanceof Object[])) {
            return null;
        }

        return (Object[]) recordVal;
    }

    /**
     * Возвращает значение поля документа в формате string
     */
    public String getStringValue(String fieldName, Object[] values) {
        final ContentField field = getField(fieldName);
        return getStringValue(field, values, null);
    }

    /**
     * Возвращает значение поля документа в формате string, если отсутствует, то defaultVal
     */
    public String getStringValue(String fieldName, Object[] values, String defaultVal) {
        final ContentField field = getField(fieldName);
        return getStringValue(field, values, defaultVal);
    }

    /**
     * Возвращает значение поля документа в формате string
     */
    public String getStringValue(int fieldId, Object[] values) {
        return getStringValue(fieldId, values, null);
    }

    /**
     * Возвращает значение поля документа в формате string, если отсутствует, то defaultVal
     */
    public String getStringValue(int fieldId, Object[] values, String defaultVal) {
        final ContentField field = getField(fieldId);
        return getStringValue(field, values, defaultVal);
    }

    /**
     * Возвращает значение поля документа в формате string
     */
    String getStringValue(ContentField field, Object[] values) {
        return getStringValue(field, values, null);
    }

    /**
     * Возвращает значение поля в формате согласно ContentField
     */
    public Object getTypedValue(int id, boolean fromTag, Map<String, String> defaults) {
        final ContentField field = this.getField(id);
        if (field == null) {
            return null;
        }
        // Tag defaults are keyed by field name, while other defaults are keyed by the id as a
        // string. For example, id 7 uses the key "7".
        String value = fromTag ? defaults.get(field.getName()) : defaults.get(String.valueOf(id));
        return field.getTypedValue(value);
    }

    /**
     * Запрашивает значение поля по имени для выгрузки.
     *
     * @param fieldName имя поля документа
     * @param values    значения полей документа
     * @return отформатированное значение поля или NULL
     * @see ContentField#getExportedValue(Object[])
     */
    public <T> T getExportedValue(final String fieldName, final Object[] values) {
        final ContentField field = this.getField(fieldName);
        if (field == null) {
            return null;
        }
        return field.getExportedValue(values);
    }

    /**
     * Проверяет наличие вложений в документе
     *
     * @return true - есть вложения, false - нет вложений
     */
    public boolean hasAttachments() {
        return attachments;
    }

    /**
     * Проверяет наличие признака черновиков в документе
     *
     * @return true - признак есть, false - признака нет
     */
    public boolean hasDrafts() {
        return drafts;
    }

    /**
     * Проверяет наличие в документе переданного ключа
     *
     * @param key ключ
     * @return true - есть ключ, false - нет ключа
     */
    boolean acceptKey(final String key) {
        if (this.getField(key) != null) {
            return true;
        }

        // Record keys have the form "list.<something>.field". The part between the dots is not
        // checked, and the field is resolved in the list's record meta.
        int dot = key.indexOf('.');
        if (dot == -1) {
            return false;
        }
        final String recordName = key.substring(0, dot);
        if (this.getRecordMeta(recordName) == null) {
            return false;
        }

        // Searching again after the first dot skips the middle segment. For "ROWS.0.SUM", the
        // lookup is "SUM" in the ROWS record meta.
        dot = key.indexOf('.', dot + 1);
        if (dot == -1) {
            return false;
        }
        return (this.getRecordMeta(recordName).getField(key.substring(dot + 1)) != null);
    }

    /**
     * Преобразует данные в формат подходящий для экспорта.
     *
     * @param values значения поля
     * @return <code>Map</code> со значениями в форматах из <code>ContentField.getExportedValue()</code>
     * @see ContentField#getExportedValue(Object[])
     */
    public Map<String, Object> toExportMap(Object[] values) {
        final Map<String, Object> map = new HashMap<String, Object>();
        for (ContentField field : getFields()) {
            map.put(field.getName(), getExportedValue(field.getName(), values));
        }

        return map;
    }

    /**
     * Возвращает имя поля документа по коду поля документа
     * @param code - код поля документа
     * @return имя поля документа
     */
    @Override
    public String getFieldNameByMeta(final String code) {
        // This throws NullPointerException if the code is unmapped or the meta field is absent.
        // Check hasFieldNameByMeta first.
        return getMetaSectionField(META_FIELD_NAMES.get(code)).getFieldName();
    }

    /**
     * Проверяет наличие поля мета информации по коду поля документа
     * @param code - код поля документа
     * @return результат проверки
     */
    @Override
    public boolean hasFieldNameByMeta(final String code) {
        return hasMetaSectionField(META_FIELD_NAMES.get(code));
    }

    /**
     * Возвращает признак единственности получателя платежа
     * @return результат проверки
     */
    @Override
    public boolean isSingleRecipient(){
        return hasMetaSectionField("singleRecipient");
    }

    /**
     * Инициализация справочника кодов полей документов
     * @return справочник
     */
    private static Map<String, String> initCodes() {
        // Keys are document field codes and values are meta-section field names. Lookups are exact
        // and case-sensitive.
        final Map<String, String> map = new HashMap<String, String>();
        map.put("DATE", "date");
        map.put("NUMBER", "number");
        map.put("BIC", "bic");
        map.put("ACCOUNT", "account");
        map.put("AMOUNT", "amount");
        map.put("CURRENCY", "currency");
        map.put("LIMIT_CHECK_DATE", "limit_check_date");
        map.put("LIMIT_CHECK_AMOUNT", "limit_check_amount");
        map.put("BANK_NAME", "bankname");
        map.put("BANK_ACCOUNT", "bankaccount");
        map.put("BANK_ENG_NAME", "bankengname");
        map.put("CARD_NUMBER", "cardnum");
        map.put("CARD_TYPE", "cardtype");
        map.put("RCPT_BIC", "rcpt_bic");
        map.put("RCPT_BANK_NAME", "rcpt_bankname");
        map.put("RCPT_BANK_ACCOUNT", "rcpt_bank_acc");
        map.put("RCPT_ACCOUNT", "rcpt_account");
        map.put("RCPT_NAME", "rcpt_name");
        map.put("RCPT_INN", "rcpt_inn");
        map.put("BUDGET_CODE", "budgetcode");
        map.put("BUDGET_CODE_DESCRIPTION", "budgetcodedescription");
        map.put("BUDGET_NAME", "budgetname");
        map.put("LIMIT_OLD", "limitold");
        map.put("LIMIT_NEW", "limitnew");
        map.put("ADDRESS", "address");
        map.put("ADDRESS_TYPE", "addressType");
        map.put("CHANNEL", "chanel");
        map.put("CLIENT_NAME", "client_name");
        map.put("INTERNAL_CLIENT_NAME", "internal_client_name");
        map.put("PAID_AMOUNT", "paid_amount");
        map.put("CLIENT_INN", "client_inn");
        map.put("PAYER_NAME", "payer_name");
        return Collections.unmodifiableMap(map);
    }

    /**
     * Приводит значения к строковому виду в соответсвии с типом описанным в конфиге
     *
     * @param field      - описание поля
     * @param values     - значение поля
     * @param defaultVal - значение по умолчанию
     * @return строка из значения
     */
    private String getStringValue(final ContentField field, final Object[] values, final String defaultVal) {
        String value = null;
        if (field != null) {
            value = field.getStringValue(values);
        }
        // The default applies both when the field is unknown and when the value converts to null,
        // including an empty string.
        return (value != null) ? value : defaultVal;
    }
}
