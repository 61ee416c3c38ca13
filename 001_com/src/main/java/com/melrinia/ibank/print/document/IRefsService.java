package com.melrinia.ibank.print.document;

public interface IRefsService {

    /**
     * Constant values 0..2 that tell account kinds apart; they must stay distinct.
     */
    int MIN_BALANCE_ACCOUNT = 0; //мин остаток на счету
    int CLIENT_ACCOUNT = 1; //счета, принадлежащие клиенту
    int EXTERNAL_ACCOUNT = 2; //сторонний счет

    /**
     * Метод предназначен для получения наименования валюты
     */
    String getCurrencyCodeName(String currencyIsoNumCode);

    /**
     * Получить ISO-код по alfaISO-кода
     *
     * @param isoCode ISO-код
     * @return код ISO
     */
    String getCodeByISOCode(String isoCode);

    /**
     * Метод предназначен для получения наименования валюты в именительном падеже.
     */
    String getNominativeCurrencyName(String currencyIsoNumCode);

    /**
     * Метод предназначен для получения наименования валюты в родительном падеже.
     */
    String getGenitiveCurrencyName(String currencyIsoNumCode);

    /**
     * Метод предназначен для получения наименования валюты в винительном падеже.
     */
    String getAccusativeCurrencyName(String currencyIsoNumCode);

    /**
     * Метод предназначен для получения наименования валюты в предложном падеже.
     */
    String getPrepositionalCurrencyName(String currencyIsoNumCode);

    /**
     * Метод предназначен для получения буквого ISO-кода валюты
     */
    String getAlphabeticCurrencyCode(String currencyIsoNumCode);

    /**
     * Метод предназначен для получения наименования криптовалюты
     */
    String getCryptoName(String isoNumCureency);

    /**
     * Метод предназначен для получения ноды(OID) блокчейна
     */
    String getCryptoOID(String isoNumCureency);

    /**
     * Метод предназначен для получения периодичности выплаты процентов
     */
    String getInterestPaymentPeriodDescription(String code);

    /**
     * Метод предназначен для получения типа раздела бюджетной системы
     */
    int getBudgetSectionTypeCode(String code);

}
