package com.melrinia.sinker;

import com.melrinia.util.Predicate;

import java.util.Date;

/**
 * matches always returns false, so a scan keeps nothing and leaves the latest date strictly before
 * upperBound in closest. If no date is below the bound, the first date stays. For example, with
 * bound 10 and input 12, 5, 8, the result is 8.
 */
class ClosestDateSelector implements Predicate {

	private Date upperBound = null;

	/**
	 * Stays null only if matches was never called.
	 */
	Date closest = null;

	public ClosestDateSelector(Date upper) {
		super();
		this.upperBound = upper;
	}

	@Override
	public boolean matches(Object object) {
		Date value = (Date) object;

		/* Выбираем первую дату, в противном случае -
		 * это гарантирует, что хоть что-то вернем. */
		if (closest == null)
			closest = value;

		/* 1. сравниваем дату с уже выбранной в closest;
		 * 2. сравниваем с крайним значением.
		 * Крайнее значение может быть null.
		 * В этом случае - идем дальше.
		 */
		if ((value.getTime() > closest.getTime())
				|| ((upperBound != null) && (closest.getTime() >= upperBound.getTime())))
			if((upperBound == null) || (value.getTime() < upperBound.getTime()))
				closest = value;

		// фильтр всегда возвращает false
		return false;
	}

}
