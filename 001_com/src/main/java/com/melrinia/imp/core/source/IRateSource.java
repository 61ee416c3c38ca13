package com.melrinia.imp.core.source;

import com.melrinia.imp.core.content.InfRate;

/**
 * Bank exchange rates; dates and ids are passed as strings.
 */
public interface IRateSource {
    /**
     * Получить данные курса валюты банка.
     *
     * @param baseCurrencyId    id базовой валюты
     * @param currencyId        id валюты
     * @param documentDate      дата использования курса валюты
     * @param calculationMethod метод расчета
     */
    InfRate getBankRate(String baseCurrencyId, String currencyId, String documentDate, String calculationMethod);
}
