/*
 * Remembers the latest Date passed to track, which accepts every value by returning true.
 */
package com.melrinia.sinker;

import com.melrinia.ui.Filter;

import java.util.Date;

class MaxDateTracker implements Filter
{
	private Date latestDate;

	public boolean track(Object value)
    {
		Date date = (Date) value;
		if ((latestDate == null) || latestDate.before(date))
        {
			latestDate = date;
        }

		return true;
    }
}
