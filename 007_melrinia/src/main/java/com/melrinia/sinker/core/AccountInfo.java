/*
 * Holds one account's details: number, bank code, currency, a passive or active type, and opening
 * date and balances, plus a numeric id. toString renders them as semicolon-separated name=value
 * pairs for logs.
 */
package com.melrinia.sinker.core;

import java.math.BigDecimal;
import java.util.Date;

public class AccountInfo {

	public static final int TYPE_PASSIVE = 0;

	public static final int TYPE_ACTIVE = 1;

	public String account;

	public String bic;

	public String currency;

	/**
	 * New instances start as TYPE_PASSIVE until a caller sets TYPE_ACTIVE.
	 */
	public int type = TYPE_PASSIVE;
	
	public Date openDate;
	
	public BigDecimal openSaldo;
	
	public BigDecimal openSaldoN;
	
	public BigDecimal zfreeBalance;

	public Date zzfreeBalanceDate;

	public Date zzzlastClosedOperDate;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The id field is declared at the bottom of the class but printed first. The type field is
		// not part of the string.
		sb.append("id=").append(this.id);
		sb.append(";account=").append(this.account);
		sb.append(";bic=").append(this.bic);
		sb.append(";currency=").append(this.currency);
		sb.append(";openDate=").append(this.openDate);
		sb.append(";openSaldo=").append(this.openSaldo);
		sb.append(";openSaldoN=").append(this.openSaldoN);
		sb.append(";zfreeBalance=").append(this.zfreeBalance);
		sb.append(";zzfreeBalanceDate=").append(this.zzfreeBalanceDate);
		sb.append(";zzzlastClosedOperDate=").append(this.zzzlastClosedOperDate);
		return sb.toString();
	}

	public int id;

}
