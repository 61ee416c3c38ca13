/*
 * Pairs the reporting date string chosen by RatesServiceHelper with the list of bank cross rates;
 * the list is stored as given, not copied.
 */
package com.melrinia.sinker.services.impl.rates.model;

import java.util.List;

public class BankCurrencyRateResponse {

    private final String date;
    private final List<BankCurrencyRate> rates;

    public BankCurrencyRateResponse(String date, List<BankCurrencyRate> rates) {
        this.date = date;
        this.rates = rates;
    }

    public String getDate() {
        return date;
    }

    public List<BankCurrencyRate> getRates() {
        return rates;
    }
}
