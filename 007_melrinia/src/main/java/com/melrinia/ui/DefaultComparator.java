package com.melrinia.ui;

import com.melrinia.sinker.core.AccountOperation;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

/**
 * Default order of statement operations: by day, then debits before credits, each by its
 * amount (debits by amount ascending too).
 */
final class DefaultComparator implements Comparator {

	public int compare(Object a, Object b) {
		AccountOperation o1 = (AccountOperation) a;
		AccountOperation o2 = (AccountOperation) b;
		// The time of day is dropped, so operations of one day are ordered by amount.
		int res = dayOf(o1.date).compareTo(dayOf(o2.date));
		if (res != 0) {
			return res;
		}
		BigDecimal amount1 = o1.debit == null ? o1.credit : o1.debit.negate();
		BigDecimal amount2 = o2.debit == null ? o2.credit : o2.debit.negate();
		if (amount1.signum() != amount2.signum()) {
			return amount1.compareTo(amount2);
		}
		return amount1.signum() < 0 ? -amount1.compareTo(amount2) : amount1.compareTo(amount2);
	}

	private static Date dayOf(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}
}
