package com.melrinia.imp.core.converter.dbf;

/**
 * Describes one column as read from a 32-byte field descriptor. The field length gives its byte
 * width inside every record.
 */
class DbfFieldHeader {
	/**
	 * Имя поля
	 */
	private String fieldName;

	/**
	 * Тип поля (C-Character, N-Numeric, L-Logical, D-Date,F-Floating point.,M-Memo,B-Binary,G-General,P-Picture)
	 */
	private char fieldTypeChar;

	/**
	 * Длина поля
	 */
	private int fieldLength;

	/**
	 * Count of decimals if field is numeric
	 */
	private int decimalPlace;

	/**
	 * Формат даты (если поле является полем типа Date)
	 */
	private String dateFormat;

	/**
	 * Тип поля
	 */
	private AbstractDbfFieldType fieldType;

	String getFieldName() {
		return fieldName;
	}

	void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	char getFieldTypeChar() {
		return fieldTypeChar;
	}

	void setFieldTypeChar(char fieldTypeChar) {
		this.fieldTypeChar = fieldTypeChar;
	}

	int getFieldLength() {
		return fieldLength;
	}

	void setFieldLength(int fieldLength) {
		this.fieldLength = fieldLength;
	}

	int getDecimalPlace() {
		return decimalPlace;
	}

	void setDecimalPlace(int decimalPlace) {
		this.decimalPlace = decimalPlace;
	}

	/**
	 * Set only for D fields; it stays null for every other type.
	 */
	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	AbstractDbfFieldType getFieldType() {
		return fieldType;
	}

	/**
	 * Set by the reader after the other properties, because create reads the type letter and date
	 * format from this header.
	 */
	void setFieldType(AbstractDbfFieldType fieldType) {
		this.fieldType = fieldType;
	}
}
