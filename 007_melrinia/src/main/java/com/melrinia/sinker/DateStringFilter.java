package com.melrinia.sinker;

import com.melrinia.ui.Filter;

import java.util.Date;

class DateStringFilter implements Filter
{
	final RatesLoader owner;

	DateStringFilter(RatesLoader owner)
	{
		this.owner = owner;
	}

	public boolean matchesDate(Object d)
	{
		return owner.lastDate.equals(owner.dateFormat.format((Date)d));
	}

}
