/*
 * Balance record typed as "corporate_card_overturns"; compareTo orders two such records by their
 * exact date and time, and equal moments give 0.
 */
package com.melrinia.sinker.core;

public class CCAccountSaldo extends AccountSaldo {

    @Override
    public String getType() {
        return "corporate_card_overturns";
    }

    @Override
    public int compareTo(Object o) {

        CCAccountSaldo as = (CCAccountSaldo) o;

        if (this.date.before(as.date)) return -1;
        if (this.date.after(as.date)) return 1;
        return 0;

    }
}
