/*
 * Copies a date's instant and keeps a time zone beside it.
 */
package com.melrinia.ui;

import java.util.Date;
import java.util.TimeZone;

class ZonedDate extends Date {
	TimeZone zone;
	
	ZonedDate(Date initialDate, TimeZone zone) {
		setTime(initialDate.getTime());
		this.zone = zone;
	}
}
