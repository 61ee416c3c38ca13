/*
 * Predicate that accepts a Date whose text in the owner's dateFormat equals the owner's current
 * lastDate string.
 */
package com.melrinia.sinker;

import com.melrinia.util.Predicate;

import java.util.Date;

class DateStringFilter implements Predicate
{
	final RatesLoader owner;

	DateStringFilter(RatesLoader owner)
	{
		this.owner = owner;
	}

	public boolean matches(Object d)
	{
		return owner.lastDate.equals(owner.dateFormat.format((Date)d));
	}

}
