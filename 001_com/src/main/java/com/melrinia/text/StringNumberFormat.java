/*
 * Formats number text through a PrintfFormat and pulls number text out of an input string. format
 * turns commas into points and keeps only the first point. It may trim the integer part to
 * maxLength, cuts the fraction to the format's precision without rounding, strips leading zeros
 * and passes the result to formatBigDecimal. parse returns the run of accepted characters that
 * starts at the parse position, capped at maxLength characters.
 */
package com.melrinia.text;

import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.ParsePosition;

public class StringNumberFormat extends com.melrinia.util.CharToken
{
	PrintfFormat fmt;
	String zeros = "";

	public StringNumberFormat(String fmtString,int len)
	{
		super("1234567890.,", len);

		fmt = new PrintfFormat(fmtString);

		// zeros is a point followed by one zero per precision digit, so a precision of 2 gives
		// ".00".
		StringBuffer zerosBuffer = new StringBuffer(".");
		for (int i=0; i<fmt.getPrec(); i++)
		{
			zerosBuffer.append("0");
		}

		zeros = zerosBuffer.toString();
		setInverted(true);
	}

	public StringBuffer format(	String o,
								StringBuffer stringbuffer,
								FieldPosition fieldposition)
	{
		if(o.equals("")) return stringbuffer;

		o = o.replace(',','.');

		int pointPositionPrevious = (o.indexOf(".")!=-1)?o.indexOf("."):o.length();
		StringBuffer fractionalPartBuffer = new StringBuffer();

		// Every point after the first is dropped, so "1,2.3" becomes "1.23"; the rebuilt text
		// always contains a point, even when the input had no fraction.
		for (int i=pointPositionPrevious+1; i<o.length(); i++)
		{
			if (o.charAt(i)!='.')
			{
				fractionalPartBuffer = fractionalPartBuffer.append(o.charAt(i));
			}
		}

		o = o.substring(0,pointPositionPrevious) + "." + fractionalPartBuffer.toString();

		int fractionalPartAbsLength = o.length() - pointPositionPrevious - 1;

		int pointPosition = pointPositionPrevious

		// Целая часть длиннее поля - обрезаем её до length
							> maxLength

							&& (	fmt.getPrec() != -1
									|| fractionalPartAbsLength != 0)

							? maxLength

							: pointPositionPrevious;

		// Worked case: "00123.4567" with precision 2 keeps the fraction "45", the zero stripping
		// gives the integer "123", and numberText is "123.45".
		int fractionalPartLength =
			fractionalPartAbsLength > fmt.getPrec()
			? fmt.getPrec()
			: fractionalPartAbsLength;

		// Выделяем целую часть числа
		String integerPart = o.substring(0,pointPosition);

		if(pointPosition > 1)
		{
			while(	integerPart.startsWith("0")
					&& integerPart.length() > 1)
			{
				integerPart = integerPart.substring(1);
			}
		}

		String numberText = pointPosition == o.length()
						? integerPart + zeros
						: integerPart + o.substring(pointPositionPrevious, (pointPositionPrevious + fractionalPartLength+1));

		try
		{
			String rv = fmt.formatBigDecimal(new BigDecimal(numberText));

			// Overlong output keeps its leftmost length characters, so the high digits stay.
			if(rv.length() > maxLength)
			{
				rv = rv.substring(0, maxLength);
			}

			return new StringBuffer(rv);
		}
		catch(Exception e)
		{
			return stringbuffer;
		}
	}

	public String parse(String s,java.text.ParsePosition parseposition)
	{
		char ac[] = s.toCharArray();
		int i = parseposition.getIndex();
		int k = i;

		// With inverted true, !(inverted ^ found) equals found, so scanning continues only while
		// the character is listed in chars.
		while (	k < ac.length
				&& k - i < maxLength
				&& !(inverted ^ (chars.indexOf(ac[k]) != -1)))
		{
			k++;
		}

		parseposition.setIndex(k);

		return s.substring(i, k);
	}

	public char[] getConstChars()
	{
		return null;
	}

	public int getPrecision()
	{
		return fmt.getPrec();
	}
}
