/*
 * Looks up a single CurrencyInfo in the ibank database by matching either the iso_code or the
 * num_code field against the given string. Both public finders share one query path.
 */
package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.ChainedException;

import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.core.CurrencyInfo;

/**
 * Вспомогательный класс для поиска валюты в БД по ее ISO-коду или цифровому коду
 */
public class CurrencyLookup {

    private CurrencyLookup() {
    }

    public static CurrencyInfo findByIsoCode(String isoCode) throws ServiceException {
        return findCurrency(isoCode, "iso_code");
    }

    public static CurrencyInfo findByNumCode(String numCode) throws ServiceException {
        return findCurrency(numCode, "num_code");
    }

    private static CurrencyInfo findCurrency(String code, String field) throws ServiceException {
        try {
            SortableObjectSet os = SinkerServer.getIbankDb().query(
                    new ObjectQuery(CurrencyInfo.class, field + "=={0}").setParameter(0, code));
            // Returns null unless exactly one row matches, so no match and duplicate matches are
            // treated alike.
            return (os.size() != 1) ? null : (CurrencyInfo) os.getObject(0);
        } catch (ChainedException e) {
            // Query failures are logged and rethrown as a ServiceException with code 4.
            SinkerServer.logError("RateUtils: "+Messages.getMessage("CurrencyInfoNotFound"), e);
            throw new ServiceException(4,
                    Messages.getMessage("CurrencyInfoNotFound"), e);
        }
    }

}
