/*
 * A predicate that accepts every date while recording in maxDate the latest one strictly before
 * beforeDate. With a null bound nothing is recorded and maxDate stays null. toString renders the
 * selection as query-like text using CardExtractLoader's date format.
 */
package com.melrinia.sinker;

import com.melrinia.util.Predicate;

import java.util.Date;

/**
 * Фильтр, запоминающий максимальную из перебираемых дат, меньших заданной.
 * Принимает все объекты.
 */
class MaxDateFilter implements Predicate {
	/**
	 * Верхняя граница (не включительно) для искомой даты.
	 */
	private Date beforeDate;
	
	public Date maxDate;

	final CardExtractLoader owner;

	public MaxDateFilter(CardExtractLoader owner, Date date) {
		this.owner = owner;
		beforeDate = date;
	}

	@Override
	public boolean matches(Object object) {
		Date date = (Date)object;
		if(beforeDate == null) { return true; }
		if(date.getTime() >= beforeDate.getTime()) { return true; }
		// With a bound of 100 ms and dates of 50, 120 and 80 ms, maxDate ends at 80; the 120 ms
		// date is skipped because it is not before the bound.
		if(maxDate==null || maxDate.getTime() < date.getTime()) { maxDate = date; }
		return true;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(" {select max(date)");
		if(beforeDate != null) {
			sb.append(" where date<").append(CardExtractLoader.dateFormat.format(beforeDate));
		}
		sb.append('}');
		return sb.toString();
	}

}
