/*
 * Orders EncodedText records by one MessageSection field, found by its label when the comparator
 * is built. The direction character '+' means ascending and any other character means descending.
 * The sort key is read as a String, a long or a parsed timestamp, depending on the field's column
 * group. The field's own comparator compares the keys, and the result is negated for descending
 * order.
 */
package com.melrinia.sinker;

import com.melrinia.ui.ColumnType;
import com.melrinia.ui.DateUtils;
import com.melrinia.ui.EncodedText;
import com.melrinia.ui.MessageSection;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;

/**
 * Сравнивает записи по значению заданного поля
 */
class FieldComparator implements Comparator
	{
	private final boolean ascending;
	/**
	 * Used only in extractSortKey to parse TIMESTAMP_TYPE values.
	 */
	private final SimpleDateFormat dateFormat =  DateUtils.getDateTimeFormat();
	private MessageSection sortField;

	/**
	 * The first MessageSection whose label matches is used; an unknown label throws
	 * RuntimeException at construction.
	 */
	FieldComparator(char dir, String field)
		{
		ascending = dir == '+';
		MessageSection[] fields = MessageSection.values();
		for (int i = 0; i < fields.length; i++)
			{
			if (fields[i].getLabel().equals(field))
				{
				sortField = fields[i];
				break;
				}
			}
		if (sortField == null)
			throw new RuntimeException("Не найден компаратор для поля с идентификатором: " + field);
		}

	public int compareRecords(EncodedText t1, EncodedText t2)
		{
		Comparable c1 = extractSortKey(t1);
		Comparable c2 = extractSortKey(t2);
		int res = sortField.getComparator().compare(c1, c2);
		return ascending ? res : -res;
		}

	private Comparable extractSortKey(EncodedText t)
		{
		final String field = sortField.getLabel();
		ColumnType typeGroup = sortField.getGroup();
		if (typeGroup == ColumnType.STRING_TYPE)
			{
			return t.getString(field);
			}
		else if (typeGroup == ColumnType.INTEGER_TYPE)
			{
			// A missing or non-numeric value throws NumberFormatException from Long.parseLong.
			return Long.parseLong(t.getString(field));
			}
		else if (typeGroup == ColumnType.TIMESTAMP_TYPE)
			{
			try
				{
				return dateFormat.parse(t.getString(field));
				}
			catch (ParseException e)
				{
				throw new RuntimeException("Неверный формат даты", e);
				}
			}
		// Any column group other than string, integer or timestamp is rejected.
		throw new IllegalArgumentException("Неверное значение типа данных: " + typeGroup);
		}

	public int compare(Object o1, Object o2)
		{
		return compareRecords((EncodedText)o1, (EncodedText)o2);
		}
	}
