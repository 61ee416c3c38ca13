package com.melrinia.imp.core.source;

import com.melrinia.imp.core.content.InfField;

import java.text.Format;
import java.text.ParseException;
import java.util.Map;

/**
 * Field metadata of the document type being imported; isValid false means no metadata is
 * available.
 */
public interface IFieldMetaSource {
    boolean isValid();

    /**
     * Получить тип создаваемого документа
     */
    String getDocType();

    /**
     * Получить мету поля по коду поля в мете
     */
    InfField getFieldInfo(String metaName);

    /**
     * Получить мету поля по имени тега
     */
    InfField getFieldInfoByMetaName(String metaName);

    /**
     * Получить формат для поля
     */
    Format getFormatter(InfField field) throws ParseException;

    /**
     * Существует ли прикрепленный файл для данного документа
     */
    boolean hasAttachments();

    /**
     * существуют ли черновики документов
     */
    boolean hasDrafts();

    /**
     * Получить значение поля из мапы параметров документа
     *
     * @param values   мапа параметров документа
     * @param metaName код поля (в мете)
     */
    String getStringValue(Map<?, ?> values, String metaName);

    /**
     * существует ли поле с таким кодом в мете документа
     *
     * @param metaName код поля (в мете)
     */
    default boolean isFieldExistInDocumentMeta(String metaName) {
        // Relies on -1 never being a real field id.
        return getFieldIdByFieldName(metaName) != -1;
    }

    /**
     * Получить идентификатор поля (в мете) по коду поля
     *
     * @param metaName код поля
     * @return идентификатор поля (в мете), если найден, иначе -1
     */
    default int getFieldIdByFieldName(String metaName) {
        InfField metaField = getFieldInfo(metaName);
        // Missing metadata yields -1 rather than null or an exception.
        return metaField == null ? -1 : metaField.getId();
    }
}
