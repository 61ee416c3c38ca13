/*
 * Account configuration record holding the account number, bank identifier, currency, opening date
 * and balances, and a passive or active type flag.
 */
package com.melrinia.sinker.core;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Конфигурация счета
 * 
 *
 */
public class AccountInfo extends JeevesOrm {

	public int id;
	public String account;
	public String bic;
	public String currency;
	
	public Date openDate;
	public BigDecimal openSaldo;
	public BigDecimal openSaldoN;
	public BigDecimal zfreeBalance;
	public Date zzfreeBalanceDate;
	public Date zzzlastClosedOperDate;
	public Date zzzzClosingDate;
	public String xiban;
	
	/**
	 * Defaults to TYPE_PASSIVE (0); TYPE_ACTIVE is 1, and this class checks no other value.
	 */
	public int type = TYPE_PASSIVE;

	public static final int TYPE_PASSIVE = 0;
	public static final int TYPE_ACTIVE  = 1;

	@Override
	public String toString() {
		// xiban and type are left out, so records that differ only in those two fields print the
		// same.
		StringBuilder b = new StringBuilder()
		.append("id=").append(id)
		.append(";account=").append(account)
		.append(";bic=").append(bic)
		.append(";currency=").append(currency)
		.append(";openDate=").append(openDate)
		.append(";openSaldo=").append(openSaldo)
		.append(";openSaldoN=").append(openSaldoN)
		.append(";zfreeBalance=").append(zfreeBalance)
		.append(";zzfreeBalanceDate=").append(zzfreeBalanceDate)
		.append(";zzzlastClosedOperDate=").append(zzzlastClosedOperDate)
		.append(";zzzzClosingDate=").append(zzzzClosingDate);

		return b.toString();
	}
}
