/*
 * Turns the text of one DBF field into the text written to the result file, using a rule picked by
 * the field's type character. create maps a field header to a subclass once, and the reader stores
 * that object in the header. format then trims each value, answers blank input itself and passes
 * the rest to the subclass's reformat. Dates are reparsed into the result file's pattern, logicals
 * become 1, 0 or empty, numbers are normalised, and other types are blanked.
 */
package com.melrinia.imp.core.converter.dbf;

import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.utils.ImportUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

abstract class AbstractDbfFieldType {

	final DbfFieldHeader fieldHeader;

	AbstractDbfFieldType(DbfFieldHeader fieldHeader) {
		this.fieldHeader = fieldHeader;
	}

	/**
	 * Null or blank input yields an empty string here, so reformat only ever receives a trimmed,
	 * non-empty value.
	 */
	String format(String str) {
		if (str == null) {
			return "";
		}
		if ((str = str.trim()).isEmpty()) {
			return "";
		}
		return reformat(str);
	}

	/**
	 * Переформатирует строку в соответствии с правилам данного типа представления
	 *
	 * @param str Строка в формате, используемом при чтении из файла
	 * @return String Отформатированная строка для записи в файл с результатами
	 */
	abstract String reformat(String str);

	/**
	 * 'N' and 'F' share the numeric rule. Any other character, such as 'M', falls through to
	 * FilteringFieldType, so its values are output as empty.
	 */
	static AbstractDbfFieldType create(DbfFieldHeader fieldHeader) {
		if ('D' == fieldHeader.getFieldTypeChar())
			return new DateFieldType(fieldHeader);
		else if ('L' == fieldHeader.getFieldTypeChar())
			return new LogicFieldType(fieldHeader);
		else if ('C' == fieldHeader.getFieldTypeChar())
			return new StringFieldType(fieldHeader);
		else if ('N' == fieldHeader.getFieldTypeChar())
			return new NumericFieldType(fieldHeader);
		else if ('F' == fieldHeader.getFieldTypeChar())
			return new NumericFieldType(fieldHeader);
		else
			return new FilteringFieldType(fieldHeader);
	}

	static class DateFieldType extends AbstractDbfFieldType {

		//формат даты в DBF-файле
		private SimpleDateFormat dbfSdf;

		//формат даты в результирующем файле
		private SimpleDateFormat bfnSdf = ImportUtils.getDateFormatter();

		DateFieldType(DbfFieldHeader fieldHeader) {
			super(fieldHeader);
			dbfSdf = new SimpleDateFormat(fieldHeader.getDateFormat());
		}

		@Override
		public String reformat(String str) {
			// Parsing with a ParsePosition returns null instead of throwing. It stops at the end
			// of the pattern, so trailing text after a match is accepted.
			Date date = dbfSdf.parse(str, new ParsePosition(0));
			if (date == null)
				throw new ImportException("Дата '" + str + "' не соответствует формату '" + fieldHeader.getDateFormat() + "'");

			return bfnSdf.format(date);
		}
	}

	static class LogicFieldType extends AbstractDbfFieldType {

		/**
		 * Список символов, обозначающих ИСТИНУ в файле Dbase
		 */
		private final static List<String> TRUE_VALUES = Arrays.asList("Y", "y", "T", "t");

		/**
		 * Список символов, обозначающих ЛОЖЬ в файле Dbase
		 */
		private final static List<String> FALSE_VALUES = Arrays.asList("N", "n", "F", "f");

		public LogicFieldType(DbfFieldHeader fieldHeader) {
			super(fieldHeader);
		}

		@Override
		public String reformat(String str) {
			if (TRUE_VALUES.contains(str))
				return "1";
			if (FALSE_VALUES.contains(str))
				return "0";
			if ("?".equals(str)) //признак пустого значения
				return "";

			// Any value outside both lists that is not the question mark stops the import.
			throw new ImportException("Неподдерживаемое логическое значение '" + str + "'");
		}
	}

	static class StringFieldType extends AbstractDbfFieldType {

		StringFieldType(DbfFieldHeader fieldHeader) {
			super(fieldHeader);
		}

		@Override
		public String reformat(String str) {
			return str;
		}
	}

	static class NumericFieldType extends AbstractDbfFieldType {

		NumericFieldType(DbfFieldHeader fieldHeader) {
			super(fieldHeader);
		}

		@Override
		public String reformat(String str) {
			//точное численное значение (без дробной части)
			if (fieldHeader.getDecimalPlace() == 0) {
				// With no decimal places the value must be an integer: "0042" becomes "42", while
				// "4.2" throws NumberFormatException.
				return new BigInteger(str).toString();
			}
			// toPlainString keeps the scale and avoids exponent form, so "1.50" stays "1.50".
			return new BigDecimal(str).toPlainString();
		}
	}

	static class FilteringFieldType extends AbstractDbfFieldType {

		FilteringFieldType(DbfFieldHeader fieldHeader) {
			super(fieldHeader);
		}

		@Override
		public String reformat(String str) {
			return "";
		}
	}
}
