/*
 * One general currency rate built from a single row map, as loaded from the currency_rates
 * reference by RatesServiceHelper.
 */
package com.melrinia.sinker.services.impl.rates.model;

import com.melrinia.sinker.util.NumberUtils;

import java.math.BigDecimal;
import java.util.Map;

public class CurrencyRate {

    private final BigDecimal cbrRate;
    private final String nominal;
    private final String isoCode;
    private final String currencyName;

    public CurrencyRate(Map<String, String> map) {
        // Only the "cbr" value is parsed to a number, via NumberUtils. Nominal, code and name stay
        // as the row's strings, and any absent key leaves its field null.
        this.cbrRate = NumberUtils.parseBigDecimal(map.get("cbr"));
        this.nominal = map.get("q");
        this.isoCode = map.get("c");
        this.currencyName = map.get("name");
    }

    public BigDecimal getCbrRate() {
        return cbrRate;
    }

    public String getNominal() {
        return nominal;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getCurrencyName() {
        return currencyName;
    }
}
