/*
 * One operation on a credit, with debt, interest, fee and penalty amounts. compareTo sorts by
 * calendar day and then by amountDebt, and toDefaultContent writes the amounts under short keys
 * for output.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DefaultContent;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CreditOperation implements Comparable {
	public BigDecimal creditId;
	public int operType;
	public String operCurrency;
	public Date operDate;
	public BigDecimal amountDebt;
	public BigDecimal uahAmountDebt;
	public BigDecimal amountPercent;
	public BigDecimal uahAmountPercent;
	public BigDecimal amountCommiss;
	public BigDecimal amountPenalty;

	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

	@Override
	public int compareTo(Object o) {
		CreditOperation comp = (CreditOperation) o;

		// Dates are truncated to midnight in the default time zone; operDate must be set on both
		// sides.
		Calendar cal = Calendar.getInstance();
		cal.setTime(this.operDate);
		cal.set(cal.get(Calendar.YEAR),
			cal.get(Calendar.MONTH),
			cal.get(Calendar.DATE), 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);

		Date date1 = cal.getTime();

		cal.setTime(comp.operDate);
		cal.set(cal.get(Calendar.YEAR),
			cal.get(Calendar.MONTH),
			cal.get(Calendar.DATE), 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);

		Date date2 = cal.getTime();

		if(date1.before(date2))
			return -1;
		else if(date1.after(date2))
			return 1;

		// теперь суммы операций
		BigDecimal ad1 = this.amountDebt;
		BigDecimal ad2 = comp.amountDebt;

		// Different signs order directly, negatives first. For two negatives the values are
		// negated, so debts of -10 and -30 become 10 and 30, and -10 sorts first.
		if(ad1.signum() != ad2.signum())
			return ad1.compareTo(ad2);

		switch(ad1.signum()) {
			case -1:
				ad1 = ad1.negate();
				ad2 = ad2.negate();
				// no break
			default:
				return ad1.compareTo(ad2);
		}
	}
	public DefaultContent toDefaultContent(DecimalFormat df) {
		// The content carries an empty name. creditId, operDate, amountDebt, amountCommiss and
		// amountPenalty are always formatted, so they must be non-null.
		DefaultContent dc = new DefaultContent("");
		
		dc.add("ID", addFieldValue(df.format(this.creditId)));
		dc.add("OT", addFieldValue(String.valueOf(this.operType)));
		dc.add("CUR", addFieldValue(this.operCurrency));
		dc.add("OD", addFieldValue(sdf.format(this.operDate)));
		dc.add("DBT", addFieldValue(df.format(this.amountDebt)));
		// The UAH and percent amounts are optional: when null, their keys are left out rather than
		// written empty.
		if(this.uahAmountDebt != null)
			dc.add("DBT_UAH", addFieldValue(df.format(this.uahAmountDebt)));
		if(this.amountPercent != null)
			dc.add("PER", addFieldValue(df.format(this.amountPercent)));
		if(this.uahAmountPercent != null)
			dc.add("PER_UAH", addFieldValue(df.format(this.uahAmountPercent)));
		dc.add("COM", addFieldValue(df.format(this.amountCommiss)));
		dc.add("PEN", addFieldValue(df.format(this.amountPenalty)));
		
		return dc;
	}
	
	private String addFieldValue(String value) {
		return value == null ? "" : value;
	}
}
