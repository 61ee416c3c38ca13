/*
 * Makes the inherited client balance loader use CCAccountSaldo as its entry class.
 */
package com.melrinia.util;

import com.melrinia.sinker.core.CCAccountSaldo;
import com.melrinia.support.ClientBalanceLoader;

public class AccountSaldoType extends ClientBalanceLoader {	
	@Override
	protected Class getEntryClass(){
		return CCAccountSaldo.class;
	}
}
