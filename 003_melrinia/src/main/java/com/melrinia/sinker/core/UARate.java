package com.melrinia.sinker.core;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A currency rate of one day as the bank sends it: the NBU rate and the bank's buy and sale rates.
 */
public class UARate {
    public Date currencyDate;
    public String currency;
    public String nbuRate;
    public BigDecimal buyRate;
    public BigDecimal saleRate;
}
