/*
 * Carries the DBF import options. DbfConverter fills them from session attributes, and DbfReader
 * uses the encoding for field names and values and the date pattern for 'D' fields.
 */
package com.melrinia.imp.core.converter.dbf;

import com.melrinia.imp.core.objects.ImportFileItem;

/**
 * Обертка настроек импорта пакета в формате DBF
 */
class DbfSettings {

	/**
	 * Кодировка по умолчанию
	 */
	private final static String DEFAULT_ENCODING = "cp866";

	/**
	 * Шаблон даты по умолчанию
	 */
	private final static String DEFAULT_DATE_FORMAT = "yyyyMMdd";

	/**
	 * There is no default here: it stays null unless makeDbfSettings finds a dictionary, and that
	 * method throws otherwise.
	 */
	private ImportFileItem dctFileItem;

	private String dataEncoding = DEFAULT_ENCODING;

	private String dateFormat = DEFAULT_DATE_FORMAT;

	void setDataEncoding(String dataEncoding) {
		this.dataEncoding = dataEncoding;
	}

	String getDataEncoding() {
		return dataEncoding;
	}

	void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	String getDateFormat() {
		return dateFormat;
	}

	void setDctFileItem(ImportFileItem dctFileItem) {
		this.dctFileItem = dctFileItem;
	}

	ImportFileItem getDctFileItem() {
		return dctFileItem;
	}
}
