package com.melrinia.ui;

import com.melrinia.sinker.accept_criterion.Criterion;

import java.util.Calendar;
import java.util.Comparator;

class ExpiryComparator implements Comparator
{
	public int compareExpiry(Criterion c1, Criterion c2)
	{
		LimitPeriod period1 = LimitPeriod.valueOf(c1.getLimitType().getCode());
		LimitPeriod period2 = LimitPeriod.valueOf(c2.getLimitType().getCode());
		long d = toMillis(period1) - toMillis(period2);
		// The sign is taken here, not by casting the long difference, so large gaps cannot
		// overflow an int.
		return (d == 0)? 0 : (d > 0? 1: -1);
	}

	/**
	 * Applies the offset to the epoch in the period's Calendar field, giving an ordering value
	 * rather than a real date.
	 */
	private long toMillis(LimitPeriod period)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(0);
		int val = period.getDurationUnits();

		c.set(val, c.get(val) + period.getStartOffset());
		return c.getTimeInMillis();
	}

	public int compare(Object o1, Object o2)
	{
		return compareExpiry((Criterion)o1, (Criterion)o2);
	}
}
