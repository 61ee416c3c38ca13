/*
 * Holds the numbers DbfReader decodes from the 32-byte file header, all little-endian: record
 * count from bytes 4 to 7, header length from bytes 8 and 9, and record length from bytes 10 and
 * 11. Each is checked against the file size before being set.
 */
package com.melrinia.imp.core.converter.dbf;

/**
 * Заголовок DBF-файла
 */
class DbfFileHeader {

	/**
	 * Количество записей
	 */
	private int totalRecordCount;

	/**
	 * Размер заголовка
	 */
	private int headerLength;

	/**
	 * Размер одной записи
	 */
	private int singleRecordLength;

	int getTotalRecordCount() {
		return totalRecordCount;
	}

	void setTotalRecordCount(int totalRecordCount) {
		this.totalRecordCount = totalRecordCount;
	}

	int getHeaderLength() {
		return headerLength;
	}

	void setHeaderLength(int headerLength) {
		this.headerLength = headerLength;
	}

	int getSingleRecordLength() {
		return singleRecordLength;
	}

	void setSingleRecordLength(int singleRecordLength) {
		this.singleRecordLength = singleRecordLength;
	}
}
