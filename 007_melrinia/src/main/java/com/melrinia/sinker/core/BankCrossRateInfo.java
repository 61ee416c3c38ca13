package com.melrinia.sinker.core;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A cross rate between currencyFrom and currencyTo for one branch and client category, applied on
 * the stated nominals, for example 100 units of one currency against 1 of another.
 */
public class BankCrossRateInfo {
	/**
	 * Идентификатор подразделения
	 */
	public long branchId;

	/**
	 * Идентификатор категории клиента
	 */
	public long clientCategoryId;

	/**
	 * Дата ввода курса
	 */
	public Date rateDate;

	/**
	 * Курс
	 */
	public BigDecimal rate;

	/**
	 * Базовый код валюты (например "USD")
	 */
	public String currencyFrom;

	/**
	 * Счетный код валюты (например "RUR")
	 */
	public String currencyTo;

	/**
	 * Номинал базового кода валюты
	 */
	public int nominalFrom;

	/**
	 * Номинал счетного кода валюты
	 */
	public int nominalTo;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("branchId=").append(this.branchId);
		sb.append(";clientCategoryId=").append(this.clientCategoryId);
		sb.append(";rateDate=").append(this.rateDate);
		sb.append(";rate=").append(this.rate);
		sb.append(";currencyFrom=").append(this.currencyFrom);
		sb.append(";currencyTo=").append(this.currencyTo);
		sb.append(";nominalFrom=").append(this.nominalFrom);
		sb.append(";nominalTo=").append(this.nominalTo);
		return sb.toString();
	}
}
