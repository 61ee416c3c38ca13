package com.melrinia.sinker;

import com.melrinia.sinker.core.Comparable;
import com.melrinia.sinker.core.UARate;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One row of CurrencyRatesLoader's rates list: a UARate with the currency's name; sorted by rate
 * date, then currency code.
 */
class CurrencyRate implements Comparable {
	Date currencyDate;
	String currency;
	String currencyName;
	String nbuRate;
	BigDecimal buyRate;
	BigDecimal saleRate;

	CurrencyRate(CurrencyRatesLoader owner, UARate rate) {
		currencyDate = rate.currencyDate;
		currency = rate.currency;
		nbuRate = rate.nbuRate;
		buyRate = rate.buyRate;
		saleRate = rate.saleRate;
	}

	@Override
	public int compareTo(Object obj) {
		CurrencyRate other = (CurrencyRate) obj;
		int byDate = currencyDate.compareTo(other.currencyDate);
		if (byDate != 0) {
			return byDate;
		}
		return String.valueOf(currency).compareTo(String.valueOf(other.currency));
	}
}
