/*
 * Immutable view of one bank cross rate for the response. It copies codes, nominals and rate from
 * a BankCrossRateInfo and adds the two currency names looked up by the caller.
 */
package com.melrinia.sinker.services.impl.rates.model;

import com.melrinia.sinker.core.BankCrossRateInfo;

import java.math.BigDecimal;

public class BankCurrencyRate {

    private final BigDecimal rate;
    private final String currencyFrom;
    private final String currencyTo;
    private final int nominalFrom;
    private final int nominalTo;
    private final String currencyNameFrom;
    private final String currencyNameTo;
    private final String comment;

    public BankCurrencyRate(BankCrossRateInfo bankCrossRateInfo, String currencyNameFrom, String currencyNameTo) {
        // setScale(10) with no rounding mode pads to ten fraction digits, e.g. 72.5 becomes
        // 72.5000000000. It throws ArithmeticException if the rate has a nonzero digit beyond the
        // tenth place.
        this.rate = bankCrossRateInfo.rate.setScale(10);
        this.currencyFrom = bankCrossRateInfo.currencyFrom;
        this.currencyTo = bankCrossRateInfo.currencyTo;
        this.nominalFrom = bankCrossRateInfo.nominalFrom;
        this.nominalTo = bankCrossRateInfo.nominalTo;
        // No source field feeds comment; it is set to an empty string so the getter does not
        // return null.
        this.comment = "";
        this.currencyNameFrom = currencyNameFrom;
        this.currencyNameTo = currencyNameTo;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public String getCurrencyFrom() {
        return currencyFrom;
    }

    public String getCurrencyTo() {
        return currencyTo;
    }

    public int getNominalFrom() {
        return nominalFrom;
    }

    public int getNominalTo() {
        return nominalTo;
    }

    public String getCurrencyNameFrom() {
        return currencyNameFrom;
    }

    public String getCurrencyNameTo() {
        return currencyNameTo;
    }

    public String getComment() {
        return comment;
    }
}
