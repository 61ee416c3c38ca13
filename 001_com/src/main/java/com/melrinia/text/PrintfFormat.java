package com.melrinia.text;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * A printf-style number pattern such as "%15.2f": the precision is the number after the dot
 * (-1 when the pattern gives none); numbers print with a dot as the decimal separator.
 */
public class PrintfFormat
{
	private final String pattern;
	private final int prec;

	public PrintfFormat(String pattern)
	{
		this.pattern = pattern;
		int dot = pattern.indexOf('.');
		int end = dot + 1;
		while (dot != -1 && end < pattern.length() && Character.isDigit(pattern.charAt(end)))
			end++;
		this.prec = (dot == -1 || end == dot + 1) ? -1 : Integer.parseInt(pattern.substring(dot + 1, end));
	}

	public int getPrec()
	{
		return prec;
	}

	public String formatBigDecimal(BigDecimal value)
	{
		return String.format(Locale.ROOT, pattern, value);
	}
}
