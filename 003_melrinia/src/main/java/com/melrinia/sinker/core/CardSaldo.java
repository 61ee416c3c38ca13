/*
 * Card balance at a date; compareTo orders balances by date alone, so two balances with equal
 * dates compare as 0 whatever their amounts.
 */
package com.melrinia.sinker.core;

import java.math.BigDecimal;
import java.util.Date;

public class CardSaldo implements Comparable {

    public BigDecimal amount;
    public Date date;
    public String number;

    @Override
    public int compareTo(Object o) {
        if (this.date.before(((CardSaldo) o).date)) return -1;
        if (this.date.after(((CardSaldo) o).date)) return 1;
        return 0;
    }
}
