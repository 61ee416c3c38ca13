package com.melrinia.sinker;

import com.melrinia.sinker.core.CCAccountSaldo;

/**
 * Makes BalanceLoader work on CCAccountSaldo records.
 */
public class AccountSaldoListView extends BalanceLoader {
    @Override
    protected Class getSaldoClass() {
        return CCAccountSaldo.class;
    }
}
