/*
 * Orders payment records held as maps of String values, either by the dd.MM.yyyy date in DATE_PAY
 * or by the integer in NUM_PAY. compare casts both arguments to Map and delegates to
 * compareRecords.
 */
package com.melrinia.ui;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Map;

/**
 * Сравнитель записей платежей по дате или номеру
 */
public class PaymentComparator implements Comparator
{

	public PaymentComparator(boolean sortByDate)
	{
		byDate = sortByDate;
	}

	public int compare(Object o1, Object o2)
	{
		return compareRecords((Map)o1, (Map)o2);
	}

	public int compareRecords(Map map1, Map map2)
	{
		if(byDate)
			try
			{
				return dateFormat.parse((String)map1.get("DATE_PAY")).compareTo(
					dateFormat.parse((String)map2.get("DATE_PAY")));
			}
			catch(ParseException ex)
			{
				// Wrapped unchecked because compare cannot declare ParseException.
				throw new RuntimeException(ex);
			}
		// Compared as integers, so "9" sorts before "10".
		Integer num1 = Integer.valueOf((String)map1.get("NUM_PAY"));
		Integer num2 = Integer.valueOf((String)map2.get("NUM_PAY"));
		return num1.compareTo(num2);
	}

	private final boolean byDate;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
}
