/*
 * Converts values between display text and typed objects, chosen by type names such as "date" or
 * "decimal-number". formatValue sends values through a per-type cache into formatUncached, which
 * switches on the value's class and then on the type. parseValue goes the other way and returns
 * its input when parsing fails. The shared SimpleDateFormat and DecimalFormat instances are not
 * thread-safe, so each use holds that instance's lock.
 */
package com.melrinia.ui;

import com.melrinia.awtx.WindowUtils;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ValueFormatter {
	private static final String DATETIME_PATTERN = "dd.MM.yyyy HH:mm";

	// кэш отформатированных значений по типу
	private ConcurrentMap<String, ConcurrentStringMap> formatCache = new ConcurrentHashMap();
	/**
	 * Zone ids read from parsed text, e.g. "GMT+03:00", mapped to TimeZone objects so repeated ids
	 * skip TimeZone.getTimeZone.
	 */
	private ConcurrentMap<String, TimeZone> timeZoneCache = new ConcurrentHashMap();

	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DATETIME_PATTERN);
	private final SimpleDateFormat zonedDateTimeFormat = new SimpleDateFormat(DATETIME_PATTERN + " 'GMT'XXX");
	private final SimpleDateFormat dateTimeSecondsFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	private final SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM/yy");
	private final DotDateFormat separatorFormat = new DotDateFormat('.');
	private final DecimalInputFormat decimal2Format = new GroupingNumberFormat("%1.2f", 21);
	private final DecimalInputFormat decimal4Format = new DecimalInputFormat("%1.4f", 16);
	private final DecimalInputFormat decimal6Format = new GroupingNumberFormat("%1.6f", 19);
	private final DecimalInputFormat decimal10Format = new DecimalInputFormat("%1.10f", 14);
	private final DecimalInputFormat decimal8Format = new DecimalInputFormat("%1.8f", 12);
	private final DecimalInputFormat integerFormat = new DecimalInputFormat("%1i", 16);
	private final CardNumberFormat maskFormat = new CardNumberFormat();

	private final ScaledDecimalFormatter bigDecimal4Formatter = new ScaledDecimalFormatter("%1.4f");
	private final ScaledDecimalFormatter bigDecimal10Formatter = new ScaledDecimalFormatter("%1.10f");
	private final ScaledDecimalFormatter bigDecimal8Formatter = new ScaledDecimalFormatter("%1.8f");

	/**
	 * These wrap the input formats and are used only through valueFormatFor, for String values.
	 */
	private final Format decimalValueFormat = new ValueFormatAdapter(decimal2Format, false);
	private final Format doubleValueFormat = new ValueFormatAdapter(decimal4Format, false);
	private final Format tripleValueFormat = new ValueFormatAdapter(decimal6Format, false);
	private final Format denaryValueFormat = new ValueFormatAdapter(decimal10Format, false);
	private final Format octalValueFormat = new ValueFormatAdapter(decimal8Format, false);
	private final Format integerValueFormat = new ValueFormatAdapter(integerFormat, true);

	private final DecimalFormat signedDecimalFormat = new DecimalFormat();

	/**
	 * The signed format always shows a sign and at least two fraction digits, with '.' as the
	 * decimal separator: 5 gives "+5.00" and -1.5 gives "-1.50".
	 */
	public ValueFormatter() {
		signedDecimalFormat.setNegativePrefix("-");
		signedDecimalFormat.setPositivePrefix("+");
		signedDecimalFormat.setMinimumFractionDigits(2);
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		signedDecimalFormat.setDecimalFormatSymbols(symbols);
	}

	public String formatValue(Object value, String type) {
		// A null type has to bypass the cache because the ConcurrentHashMap lookup would throw on
		// it.
		if (value == null || type == null || "text".equals(type)) {
			return formatUncached(value, type);
		} else {
			return formatCached(value, type);
		}
	}

	public Object parseValue(Object value, String type) {
		// Empty input parses to the empty string, not null; values that are already objects, or
		// that have no type, pass through unchanged.
		if (value == null || value.equals("")) {
			return "";
		}
		if (!(value instanceof String) || type == null) {
			return value;
		}
		try {
			String v = (String) value;
			switch (type) {
				case "datetimezone":
					// The zone is not taken from the parsed Date but read back from the end of the
					// text by timeZoneOf.
					Date date = (Date) parseWith(zonedDateTimeFormat, v);
					return new ZonedDate(date, timeZoneOf(v));
				case "datetime":
					return parseWith(dateTimeFormat, v);
				case "datetimems":
					return parseWith(dateTimeSecondsFormat, v);
				case "date":
					return parseWith(dateFormat, v);
				case "short-date":
					return parseWith(shortDateFormat, v);
				case "color-text":
					return parseColor(v);
				case "boolean":
					return Boolean.valueOf(v);
				case "number":
					// "number" yields a Long; "decimal-number" drops spaces first, the other
					// decimal types need plain BigDecimal syntax, and any exception returns the
					// input string.
					return new Long(v);
				case "alpha-numeric":
					return new AlphaNumericValue(v);
				case "triple-number":
					return parseWith(tripleValueFormat, v);
				case "decimal-number":
					return new BigDecimal(v.replace(" ", ""));
				case "double-number":
				case "signed-decimal-number":
				case "denary-number":
				case "octal-number":
					return new BigDecimal(v);
				default:
					return value;
			}
		} catch (Exception ex) {
			return value;
		}
	}

	/**
	 * Returns the shared input format for a type, or null; triple-number, short-date and
	 * signed-decimal-number have none here.
	 */
	public Format formatterFor(String type) {
		if (type == null) {
			return null;
		}
		switch (type) {
			case "decimal-number":
				return decimal2Format;
			case "double-number":
				return decimal4Format;
			case "denary-number":
				return decimal10Format;
			case "octal-number":
				return decimal8Format;
			case "number":
				return integerFormat;
			case "datetime":
			case "datetimezone":
			case "datetimems":
			case "date":
				return separatorFormat;
			case "mask":
				return maskFormat;
			default:
				return null;
		}
	}

	/**
	 * Collapses a type to one of four kinds: number, date, fixed-text or text; null and unlisted
	 * types, short-date among them, count as text.
	 */
	public static String typeOf(String type) {
		if (type == null) {
			return "text";
		}
		switch (type) {
			case "decimal-number":
			case "double-number":
			case "denary-number":
			case "octal-number":
			case "signed-decimal-number":
			case "number":
			case "triple-number":
				return "number";
			case "datetime":
			case "datetimezone":
			case "datetimems":
			case "date":
				return "date";
			case "fixed-text":
				return "fixed-text";
			default:
				return "text";
		}
	}

	private String formatDate(Date date, SimpleDateFormat format) {
		String result;
		synchronized (format) {
			result = format.format(date);
		}
		return result;
	}

	private String formatCached(Object value, String type) {
		// putIfAbsent followed by get makes concurrent first callers for a type end up with the
		// same inner map.
		ConcurrentStringMap cache = formatCache.get(type);
		if (cache == null) {
			formatCache.putIfAbsent(type, new ConcurrentStringMap());
			cache = formatCache.get(type);
		}

		String cachedValue = cache.get(value);
		if (cachedValue != null) {
			return cachedValue;
		}

		String formattedValue = formatUncached(value, type);
		cache.put(value, formattedValue);

		return formattedValue;
	}

	private String formatUncached(Object value, String type) {
		// A switch on a null String throws NullPointerException, so null becomes the empty type,
		// which reaches the default cases.
		if (type == null) {
			type = "";
		}
		try {
			// Unlisted types, text and the empty type among them, take the default two-decimal
			// path.
			if (value instanceof BigDecimal) {
				switch(type) {
					case "double-number":
						value = bigDecimal4Formatter.format((BigDecimal)value);
						break;
					case "triple-number":
						value = decimal6Format.filter(value.toString());
						break;
					case "denary-number":
						value = bigDecimal10Formatter.format((BigDecimal)value);
						break;
					case "octal-number":
						value = bigDecimal8Formatter.format((BigDecimal)value);
						break;
					case "signed-decimal-number":
						// signedDecimalFormat is locked while used, like the date formats.
						synchronized (signedDecimalFormat) {
							value = signedDecimalFormat.format(value);
						}
						break;
					case "decimal-number":
					default:
						value = decimal2Format.filter(value.toString());
				}
			} else if (value instanceof Date) {
				switch (type) {
					case "datetimezone":
						// A plain Date passed with this type fails the cast; the catch below then
						// leaves the Date itself, and its toString() is returned.
						ZonedDate date = (ZonedDate) value;
						// The zone is set just before formatting, under the same lock that formatDate
						// takes.
						synchronized (zonedDateTimeFormat) {
							// The outer lock keeps another thread from changing the zone between
							// setTimeZone and format; locks are reentrant, so formatDate's lock on
							// the same object does not block.
							zonedDateTimeFormat.setTimeZone(date.zone);
							value = formatDate(date, zonedDateTimeFormat);
						}
						break;
					case "datetime":
						value = formatDate((Date) value, dateTimeFormat);
						break;
					case "datetimems":
						value = formatDate((Date) value, dateTimeSecondsFormat);
						break;
					case "short-date":
						value = formatDate((Date) value, shortDateFormat);
						break;
					case "date":
					default:
						value = formatDate((Date) value, dateFormat);
				}
			} else if (value instanceof String) {
				Format format = valueFormatFor(type);
				if (format != null) {
					value = format.format(value);
				}
			}
		} catch (Exception ex) {
			// при ошибке значение остаётся исходным
		}
		// Also reached after a caught exception, with value still holding its last assigned
		// content, so the output falls back to that value's toString().
		if (value == null) {
			value = "";
		}
		return value.toString();
	}

	/**
	 * Unlike formatterFor, numeric types map to the ValueFormatAdapter wrappers, and triple-number
	 * has one.
	 */
	private Format valueFormatFor(String type) {
		if (type == null) {
			return null;
		}
		switch (type) {
			case "decimal-number":
				return decimalValueFormat;
			case "double-number":
				return doubleValueFormat;
			case "triple-number":
				return tripleValueFormat;
			case "denary-number":
				return denaryValueFormat;
			case "octal-number":
				return octalValueFormat;
			case "number":
				return integerValueFormat;
			case "datetime":
			case "datetimezone":
			case "datetimems":
			case "date":
				return separatorFormat;
			case "mask":
				return maskFormat;
			default:
				return null;
		}
	}

	private Object parseWith(Format format, String value) throws ParseException {
		Object result;
		synchronized (format) {
			result = format.parseObject(value);
		}
		return result;
	}

	private ColoredValue parseColor(String value) {
		// Text without the marker becomes a ColoredValue with no color. Otherwise the text between
		// "$color(" and the first ')' goes to WindowUtils.parseColor and the text after that ')'
		// is kept, e.g. "$color(X)abc" gives color text "X" and text "abc".
		int start = value.indexOf("$color(");
		if (start == -1) {
			return new ColoredValue(value, null);
		} else {
			if (start == value.length()) {
				return new ColoredValue(value, null);
			}
			String color = value.substring(7, value.indexOf(")"));
			return new ColoredValue(value.substring(value.indexOf(")") + 1), WindowUtils.parseColor(color));
		}
	}

	private TimeZone timeZoneOf(String formattedDate) {
		// The pattern is 16 characters long and a space follows it, so the id starts at index 17:
		// for text shaped "dd.MM.yyyy HH:mm GMT+03:00" it is "GMT+03:00", which
		// TimeZone.getTimeZone reads as a custom offset.
		String zoneId = formattedDate.substring(DATETIME_PATTERN.length() + 1);
		TimeZone zone = timeZoneCache.get(zoneId);
		if (zone == null) {
			zone = TimeZone.getTimeZone(zoneId);
			timeZoneCache.put(zoneId, zone);
		}
		return zone;
	}
}
