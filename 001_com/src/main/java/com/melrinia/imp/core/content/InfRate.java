/*
 * Exchange-rate value: date, rate, source and target currencies and their nominals, all held in
 * final fields assigned once in the constructor. CurrencySaleContentPrepareHandler uses getRate
 * and getNominalTo to derive sum × rate ÷ nominalTo; for example, 100 at rate 75.5 with nominal 1
 * gives 7550.00.
 */
package com.melrinia.imp.core.content;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class InfRate implements Serializable {

    private final Date rateDate;
    private final BigDecimal rate;
    private final String currencyFrom;
    private final String currencyTo;
    private final int nominalFrom;
    /**
     * Used as a divisor there, so a zero value makes BigDecimal.divide throw ArithmeticException.
     */
    private final int nominalTo;

    public InfRate(Date rateDate, BigDecimal rate, String currencyFrom, String currencyTo,
                   int nominalFrom, int nominalTo) {
        this.rateDate = rateDate;
        this.rate = rate;
        this.currencyFrom = currencyFrom;
        this.currencyTo = currencyTo;
        this.nominalFrom = nominalFrom;
        this.nominalTo = nominalTo;
    }

    public Date getRateDate() {
        return rateDate;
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

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" +
                "rateDate=" + rateDate +
                ", rate=" + rate +
                ", currencyFrom=" + currencyFrom +
                ", currencyTo=" + currencyTo +
                ", nominalFrom=" + nominalFrom +
                ", nominalTo=" + nominalTo +
                "]";
    }

}
