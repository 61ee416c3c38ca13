package com.melrinia.sinker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Synchronization parameters: the request's parameters read by name as strings, flags and dates.
 */
public class SyncConfig {

	private final Properties params;

	public SyncConfig(Properties params) {
		this.params = params;
	}

	public String getString(String name) {
		Object value = params.get(name);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String name) {
		return Boolean.valueOf(getString(name)).booleanValue();
	}

	/**
	 * A Date value is returned as is; a string is read as dd.MM.yyyy. Missing or unreadable gives null.
	 */
	public Date getDate(String name) {
		Object value = params.get(name);
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value == null) {
			return null;
		}
		try {
			return new SimpleDateFormat("dd.MM.yyyy").parse(value.toString());
		} catch (ParseException e) {
			return null;
		}
	}
}
