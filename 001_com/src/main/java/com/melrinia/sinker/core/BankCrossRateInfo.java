/*
 * Exchange rate record from currencyFrom to currencyTo for one branch, client category and date.
 * It also holds the nominal amount on each side.
 */
package com.melrinia.sinker.core;

import java.math.BigDecimal;
import java.util.Date;

public class BankCrossRateInfo extends JeevesOrm {

	public long branchId;
	public long clientCategoryId;
	public Date rateDate;
	
	public BigDecimal rate;
	public String currencyFrom;
	public String currencyTo;
	public int nominalFrom;
	public int nominalTo;
	
	@Override
	public String toString() {
		// Prints all eight fields separated by semicolons.
		StringBuilder b = new StringBuilder()
		.append("branchId=").append(branchId)
		.append(";clientCategoryId=").append(clientCategoryId)
		.append(";rateDate=").append(rateDate)
		.append(";rate=").append(rate)
		.append(";currencyFrom=").append(currencyFrom)
		.append(";currencyTo=").append(currencyTo)
		.append(";nominalFrom=").append(nominalFrom)
		.append(";nominalTo=").append(nominalTo);
		
		return b.toString(); 
	}
}
