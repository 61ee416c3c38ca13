package com.melrinia.imp.core.source;

import com.melrinia.imp.core.utils.ClientField;
import com.melrinia.imp.core.utils.ClientFieldKey;

import java.util.Map;

/**
 * Data about the current client, including custom properties and multiclient assignments.
 */
public interface IClientSource {
    /**
     * Получение данных поля клиента.
     *
     * @param field поле клиента
     * @return данные поля клиента
     */
    ClientField getClientAttribute(ClientFieldKey field);

    /**
     * Получить значение дополнительного кастомного свойства клиента по ключу.
     *
     * @param propertyName ключ дополнительного свойства клиента
     * @return значение дополнительного свойства клиента
     */
    String getClientProperty(String propertyName);

    /**
     * Получить значение кастомного свойства клиента по ключу или defaultValue.
     */
    default String getClientProperty(String propertyName, String defaultValue) {
        // A stored null and a missing property both yield defaultValue.
        String value = getClientProperty(propertyName);
        return value != null ? value : defaultValue;
    }

    /**
     * Получить полное наименование клиента.
     */
    String getClientName();

    /**
     * Получить полное наименование клиента на английском языке.
     */
    String getClientEngName();

    /**
     * Получить идентификатор клиента.
     */
    long getClientId();

    /**
     * @return Является ли текущая организация - банком
     */
    boolean isBankCorrespondent();

    /**
     * @return Получить идентификаторы назначенных мультиклиенту клиентов
     */
    Map<Long, String> getAssignedMulticlients();

    /**
     * @param field поле клиента
     * @return данные поля клиента
     * @see IClientSource#getClientAttribute
     */
    default String getClientField(ClientFieldKey field) {
        // Assumes getClientAttribute never returns null for the key; otherwise this throws
        // NullPointerException.
        return this.getClientAttribute(field).getAsString();
    }
}
