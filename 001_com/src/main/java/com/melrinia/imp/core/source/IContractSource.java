package com.melrinia.imp.core.source;

import com.melrinia.imp.core.content.InfContractFilter;

import java.util.List;

/**
 * Contract lookup; results are identifiers only.
 */
public interface IContractSource {
    /**
     * Получить признак наличия лицензии на договоры.
     */
    boolean hasContractLicense();

    /**
     * Получить список идентификаторов договоров на основании фильтра поиска.
     *
     * @param filter фильтр поиска договоров
     */
    List<Long> findContractIdList(InfContractFilter filter);
}
