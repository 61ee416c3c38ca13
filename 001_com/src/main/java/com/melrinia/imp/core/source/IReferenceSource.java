package com.melrinia.imp.core.source;

import com.melrinia.imp.core.content.InfFilter;
import com.melrinia.imp.core.content.InfReference;
import com.melrinia.imp.core.content.InfTopic;

public interface IReferenceSource {
    /**
     * Alias used by getPaymentTypesRef.
     */
    String PAYMENT_TYPES_REF_NAME = "payment_types";

    /**
     * Получить справочник по точечному имени справочника.
     */
    InfReference getReference(String alias, InfFilter filter);

    /**
     * Получить справочник-тезаурус по точечному имени справочника.
     *
     * @param alias   - точечное имя справочника
     * @param fieldId - идентификатор поля
     */
    InfReference getThesaurus(String alias, String fieldId);

    /**
     * Получить элемент справочника по точечному имени справочника и фильтру.
     */
    InfTopic getReferenceTopic(String alias, InfFilter filter, Long topicId);

    /**
     * Получить строковое значение записи справочника по его точечному имени и фильтру.
     */
    String getReferenceTopicField(String alias, InfFilter filter, String fieldId);

    /**
     * Получить справочник по точечному имени справочника.
     */
    default InfReference getReference(String alias) {
        // Null filter is passed through; how it is treated depends on the implementation.
        return getReference(alias, null);
    }

    /**
     * Получить элемент справочника по точечному имени справочника и фильтру.
     */
    default InfTopic getReferenceTopic(String alias, InfFilter filter) {
        // No specific topic id is requested.
        return getReferenceTopic(alias, filter, null);
    }

    /**
     * Зачитывает из справочника строку с определенным значением поля и считывает значение другого поля в этой строке.
     */
    default String findTopicFromThesaurus(String refName, String fileName, String resultFieldName, String fieldName, String fieldValue) {
        // The second argument is passed as the field id of getThesaurus; a null thesaurus throws
        // here, while no matching row gives null.
        InfTopic infTopic = getThesaurus(refName, fileName).find(new InfFilter(fieldName, fieldValue));
        return infTopic != null ? infTopic.get(resultFieldName) : null;
    }

    /**
     * Зачитывает из справочника строку с определенным значением поля и считывает значение другого поля в этой строке.
     */
    default String getReferenceTopicField(String refName, String fieldName, String fieldValue, String resultFieldName) {
        // Argument order differs from findTopicFromThesaurus: the result field comes last here.
        return getReferenceTopicField(refName, new InfFilter(fieldName, fieldValue), resultFieldName);
    }

    /**
     * Получить справочник видов платежей.
     *
     * @return справочник видов платежей
     */
    default InfReference getPaymentTypesRef() {
        return getReference(PAYMENT_TYPES_REF_NAME);
    }
}
