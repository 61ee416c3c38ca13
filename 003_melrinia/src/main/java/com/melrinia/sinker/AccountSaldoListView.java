package com.melrinia.sinker;

import com.melrinia.sinker.core.CCAccountSaldo;

/**
 * Makes AccountBalanceLoader work on CCAccountSaldo records.
 */
public class AccountSaldoListView extends AccountBalanceLoader {
    @Override
    protected Class getSaldoClass() {
        return CCAccountSaldo.class;
    }
}
