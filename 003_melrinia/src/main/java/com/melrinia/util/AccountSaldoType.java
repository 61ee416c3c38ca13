package com.melrinia.util;

import com.melrinia.sinker.core.CCAccountSaldo;

public class AccountSaldoType extends BalanceLoader {	
	@Override
	protected Class getSaldoClass(){
		// The balance loader works with CCAccountSaldo records.
		return CCAccountSaldo.class;
	}
}
