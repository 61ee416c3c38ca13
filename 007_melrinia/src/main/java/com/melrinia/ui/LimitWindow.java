package com.melrinia.ui;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Half-open date range [start, end) that accumulates an amount, starting from zero.
 */
class LimitWindow {

	BigDecimal amount;
	
	final Date start, end;

	LimitWindow(Date start, Date end) {
		this.start = start;
		this.end = end;
		this.amount = BigDecimal.ZERO;
	}

	boolean overlaps(LimitWindow another) {
		// Ranges that only touch, where one ends exactly as the other starts, do not overlap.
		return another.start.before(end) && start.before(another.end);
	}

}
