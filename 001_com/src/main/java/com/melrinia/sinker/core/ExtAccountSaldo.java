package com.melrinia.sinker.core;

/**
 * ExtAccountSaldo - класс, хранящий данные о сальдо (входящем/исходящем остатке) на счете.
 */
public class ExtAccountSaldo extends AccountSaldo {
    /**
     * Orders balances by date, earliest first, and equal dates compare as 0. Throws
     * ClassCastException if the argument is not an ExtAccountSaldo.
     */
    public int compareTo(Object o) {
        if (this.date.before(((ExtAccountSaldo) o).date))
            return -1;
        else if (this.date.after(((ExtAccountSaldo) o).date))
            return 1;
        else
            return 0;
    }
}
