/*
 * Renders a Date as dd.MM.yyyy HH:mm, then GMT and the default zone's ISO offset, such as +03:00,
 * or Z at zero offset.
 */
package com.melrinia.ibank.print;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormater {
	private TimeFormater() {}

	public static String format(Date date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm 'GMT'XXX");

		return dateFormat.format(date);
	}
}
