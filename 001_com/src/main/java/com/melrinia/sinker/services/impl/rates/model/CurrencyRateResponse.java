/*
 * Holds the date chosen for the answer and the CurrencyRate list built from reference rows; the
 * list is stored as passed.
 */
package com.melrinia.sinker.services.impl.rates.model;

import java.util.List;

public class CurrencyRateResponse {

    private final String date;
    private final List<CurrencyRate> rates;

    public CurrencyRateResponse(String date, List<CurrencyRate> rates) {
        this.date = date;
        this.rates = rates;
    }

    public String getDate() {
        return date;
    }

    public List<CurrencyRate> getRates() {
        return rates;
    }
}
