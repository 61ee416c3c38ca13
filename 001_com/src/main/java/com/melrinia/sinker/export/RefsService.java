/*
 * Resolves reference values that printed documents need. Currency names in several grammatical
 * cases and currency codes come from currency records loaded through the DAO. Crypto names, OIDs,
 * interest payment period descriptions and budget section type codes come from static lookups.
 * Each currency method does one DAO load and reads a single field of the returned CurrencyInfo. A
 * CountersException from the DAO is rethrown as a RuntimeException whose message carries the
 * looked-up code but not the original exception. The DAO is the only state and is set once in the
 * constructor.
 */
package com.melrinia.sinker.export;

import serial.CountersException;

import com.melrinia.ibank.print.document.IRefsService;
import com.melrinia.security.OIDS;
import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.core.investments.InterestPaymentPeriod;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.transport.Crypto;

class RefsService implements IRefsService {
    /**
     * Source of currency records, used by every currency method here and by none of the crypto,
     * interest period or budget section methods.
     */
    private IJeevesDao ibankDao;

    RefsService(IJeevesDao ibankDao) {
        this.ibankDao = ibankDao;
    }

    @Override
    public String getCurrencyCodeName(String isoCode) {
        try {
            CurrencyInfo currency = ibankDao.loadCurrencyInfoByIsoCode(isoCode);
            // Reads the same name field as getNominativeCurrencyName, and gives null when the DAO
            // finds no currency for the ISO code.
            return currency == null ? null : currency.name;
        } catch (CountersException ex) {
            throw new RuntimeException("Ошибка при определении наименования валюты по ее ISO-коду: " + isoCode);
        }
    }

    @Override
    public String getCodeByISOCode(String isoCode) {
        // A null ISO code short-circuits to null without touching the DAO.
        if (isoCode == null)
            return null;
        try {
            CurrencyInfo info = ibankDao.loadCurrencyInfoByIsoCode(isoCode);
            // Gives the record's num_code, or null when the ISO code has no currency record.
            return info == null ? null : info.num_code;
        } catch (CountersException ex) {
            throw new RuntimeException("Ошибка при определении кода валюты по ее ISO-коду: " + isoCode);
        }
    }

    @Override
    public String getNominativeCurrencyName(String isoCode) {
        try {
            CurrencyInfo currency = ibankDao.loadCurrencyInfoByIsoCode(isoCode);
            return currency == null ? null : currency.name;
        } catch (CountersException ex) {
            throw new RuntimeException("Ошибка при определении названия валюты по ее ISO-коду: " + isoCode);
        }
    }

    @Override
    public String getGenitiveCurrencyName(String isoCode) {
        try {
            CurrencyInfo currency = ibankDao.loadCurrencyInfoByIsoCode(isoCode);
            // The genitive form is read from nameR, with null when no record matches.
            return currency == null ? null : currency.nameR;
        } catch (CountersException ex) {
            throw new RuntimeException("Ошибка при определении родительного падежа валюты по ее ISO-коду: " + isoCode);
        }
    }

    @Override
    public String getAccusativeCurrencyName(String isoCode) {
        try {
            CurrencyInfo currency = ibankDao.loadCurrencyInfoByIsoCode(isoCode);
            // The accusative form is read from nameV.
            return currency == null ? null : currency.nameV;
        } catch (CountersException ex) {
            throw new RuntimeException("Ошибка при определении винительного падежа валюты по ее ISO-коду: " + isoCode);
        }
    }

    @Override
    public String getPrepositionalCurrencyName(String isoCode) {
        try {
            CurrencyInfo currency = ibankDao.loadCurrencyInfoByIsoCode(isoCode);
            // The prepositional form is read from nameP.
            return currency == null ? null : currency.nameP;
        } catch (CountersException ex) {
            throw new RuntimeException("Ошибка при определении предложного падежа валюты по ее ISO-коду: " + isoCode);
        }
    }

    @Override
    public String getAlphabeticCurrencyCode(String code) {
        // A null input returns null before any lookup, as in getCodeByISOCode.
        if (code == null)
            return null;
        try {
            CurrencyInfo info = ibankDao.loadCurrencyInfoByCode(code);
            // Looks up by currency code rather than ISO code, and when no record matches it
            // returns the input unchanged, so an unknown code "999" comes back as "999" rather
            // than null.
            return info == null ? code : info.iso_code;
        } catch (CountersException ex) {
            throw new RuntimeException("Ошибка при определении ISO-кода валюты по ее коду: " + code);
        }
    }

    @Override
    public String getCryptoName(String id) {
        return Crypto.getCryptographyNameById(id);
    }

    @Override
    public String getCryptoOID(String id) {
        return OIDS.getOID(id);
    }

    @Override
    public String getInterestPaymentPeriodDescription(String value) {
        // The string is parsed as a decimal integer first, so a null or non-numeric value throws
        // NumberFormatException before InterestPaymentPeriod is consulted; "3" resolves through
        // InterestPaymentPeriod.valueOf(3).
        InterestPaymentPeriod interestPaymentPeriod = InterestPaymentPeriod.valueOf(Integer.valueOf(value).intValue());
        return interestPaymentPeriod.getDescription();
    }

    @Override
    public int getBudgetSectionTypeCode(String type) {
        // Matching is exact and case-sensitive: "DEBIT" gives 0, "CREDIT" gives 1, and anything
        // else, including "debit" or null, throws RuntimeException.
        if ("DEBIT".equals(type)) {
            return 0;
        }
        if ("CREDIT".equals(type)) {
            return 1;
        }
        throw new RuntimeException("Неизвестный код типа разреза бюджета: " + type);
    }
}
