/*
 * Holds one day's turnover for an account: incoming and outgoing balances, debit and credit
 * totals, most with an N counterpart, plus bank, client, rate and signature details.
 * toDefaultContent turns it into a doc/overturns record using the caller's account number and sum
 * format. toString gives a log line, and compareTo orders instances by date so a set of days can
 * be sorted.
 */
package com.melrinia.sinker.core;

import com.melrinia.ui.KeyValueContent;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AccountSaldo implements Comparable {

	public int accountId;

	public String zBic;

	public String zBankName;

	public String zClientName;

	/**
	 * Дата оборота.
	 */
	public Date date;

	/**
	 * Входящее сальдо (в валюте).
	 */
	public BigDecimal inSaldo;

	/**
	 * Входящее сальдо (эквивалент в руб).
	 */
	public BigDecimal saldoInN;

	public BigDecimal sDebit;

	public BigDecimal sDebitN;

	public BigDecimal sCredit;

	public BigDecimal sCreditN;

	/**
	 * Исходящее сальдо (в валюте).
	 */
	public BigDecimal outSaldo;

	/**
	 * Исходящее сальдо (эквивалент в руб).
	 */
	public BigDecimal outSaldoN;

	/**
	 * Текущий курс валюты.
	 */
	public String zCurrencyRate;

	/**
	 * Идентификатор ключа ЭП.
	 */
	public BigDecimal zKeyId;

	/**
	 * ЭП.
	 */
	public String zSign;

	/**
	 * Время генерации ЭП
	 */
	public String zSignTs;

	/**
	 * Идентификатор владельца ЭП.
	 */
	public String zzOwnerKeyInf;
	
	/**
	 * Shared dd.MM.yyyy formatter for the whole class. toDefaultContent formats through a clone of
	 * it, while toString uses it directly.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("accountId=").append(String.valueOf(this.accountId));
		// date must be non-null here, because it is passed straight to format.
		sb.append("; date=").append(dateFormat.format(this.date));
		sb.append("; inSaldo=").append(String.valueOf(this.inSaldo));
		sb.append("; saldoInN=").append(String.valueOf(this.saldoInN));
		sb.append("; sDebit=").append(String.valueOf(this.sDebit));
		sb.append("; sDebitN=").append(String.valueOf(this.sDebitN));
		sb.append("; sCredit=").append(String.valueOf(this.sCredit));
		sb.append("; sCreditN=").append(String.valueOf(this.sCreditN));
		sb.append("; outSaldo=").append(String.valueOf(this.outSaldo));
		sb.append("; outSaldoN=").append(String.valueOf(this.outSaldoN));
		sb.append("; zClientName=").append(this.zClientName);
		sb.append("; zBankName=").append(this.zBankName);
		sb.append("; zBic=").append(this.zBic);
		sb.append("; zCurrencyRate=").append(this.zCurrencyRate);
		sb.append("; zKeyId=").append(String.valueOf(this.zKeyId));
		sb.append("; zSign=").append(String.valueOf(this.zSign));
		sb.append("; zSignTs=").append(String.valueOf(this.zSignTs));
		sb.append("; zzOwnerKeyInf=").append(this.zzOwnerKeyInf);
		return sb.toString();
	}

	/**
	 * Only outgoing balances and turnovers are written; inSaldo and saldoInN are not.
	 */
	public KeyValueContent toDefaultContent(String accountNumber, DecimalFormat summFormat) {
		KeyValueContent record = new KeyValueContent("doc/overturns");
		record.putField("AC", accountNumber);
		// Formats with a copy of the shared formatter, so the instance's date is printed as, e.g.,
		// 05.03.2021.
		record.putField("SD", ((SimpleDateFormat) dateFormat.clone()).format(this.date));
		// Each turnover key is added only when its amount is non-null, so D, DN, C and CN may be
		// absent.
		if(sDebit!=null)record.putField("D", summFormat.format(this.sDebit));
		if(sDebitN!=null)record.putField("DN", summFormat.format(this.sDebitN));
		if(sCredit!=null)record.putField("C", summFormat.format(this.sCredit));
		if(sCreditN!=null)record.putField("CN", summFormat.format(this.sCreditN));
		// OR has no null guard, so outSaldo must be set before calling, while ORN is skipped when
		// outSaldoN is null.
		record.putField("OR", summFormat.format(this.outSaldo));
		if(this.outSaldoN!=null)record.putField("ORN", summFormat.format(this.outSaldoN));

		return record;
	}

	/**
	 * Orders by date alone, earliest first, so two entries on the same day compare as 0 even for
	 * different accounts. A null date throws NullPointerException, and an argument that is not an
	 * AccountSaldo throws ClassCastException.
	 */
	public int compareTo(Object other) {
		if (this.date.before(((AccountSaldo) other).date))
			return -1;
		else if (this.date.after(((AccountSaldo) other).date))
			return 1;
		else
			return 0;
	}

}
