package com.melrinia.imp.core.converter.dbf;

import com.melrinia.imp.core.exception.ImportException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Класс чтения файла
 */
class DbfReader implements AutoCloseable {
	/**
	 * Метка удаленной записи
	 */
	private final static int DELETED_RECORD = 0x2a;

	/**
	 * Метка актуальной записи
	 */
	private final static int ACTUAL_RECORD = 0x20;

	/**
	 * Размер заголовка файла
	 */
	private final static int FILE_HEADER_LENGTH = 32;

	/**
	 * Размер заголовка поля
	 */
	private final static int FIELD_HEADER_LENGTH = 32;

	/**
	 * Файл DBF
	 */
	private final File file;

	/**
	 * Настройки импорта пакета DBF
	 */
	private final DbfSettings settings;
	/**
	 * Поток чтения пакета
	 */
	private DataInputStream dataStream;

	/**
	 * Заголовок файла
	 */
	private DbfFileHeader dbfFileHeader;

	/**
	 * Заголовки полей
	 */
	private List<DbfFieldHeader> dbfFieldHeaders;

	/**
	 * Список строк текустей группы записей, подлежащих обработке
	 */
	private List<String> records;

	/**
	 * Id текущей строки в файле
	 */
	private int rowCount;

	/**
	 * Конструктор класса чтения файла
	 *
	 * @param file  Файл DBF
	 * @param settings Настройки импорта пакета в формате DBF
	 */
	DbfReader(File file, DbfSettings settings) {
		this.file = file;
		this.settings = settings;
	}

	/**
	 * If two fields share a name, the later column index replaces the earlier one.
	 */
	Map<String, Integer> getFieldNames() {
		Map<String, Integer> names = new HashMap<String, Integer>();
		for (int i = 0; i < dbfFieldHeaders.size(); i++) {
			DbfFieldHeader fieldHeader = dbfFieldHeaders.get(i);
			names.put(fieldHeader.getFieldName(), i);
		}

		return names;
	}

	/**
	 * A pending record group counts as available without reading further. Otherwise one more
	 * record is read.
	 */
	boolean hasRecords() throws IOException {
		return records != null || readNext();
	}

	/**
	 * Hands over the pending group and clears it, so the next call reads forward.
	 */
	List<String> nextRecords() throws IOException {
		if (hasRecords()) {
			List<String> currentRecords = this.records;
			this.records = null;
			return currentRecords;
		}

		return null;
	}

	@Override
	public void close() throws IOException {
		if (dataStream != null) {
			dataStream.close();
		}
	}

	/**
	 * Заполнить заголовки файла и полей
	 * @throws IOException
	 */
	private void ensureHeaderFilled() throws IOException {
		if (dataStream == null) {
			dataStream = new DataInputStream(new FileInputStream(file));

			// The total record count is little-endian in bytes 4..7, the header length in bytes
			// 8..9 and the record length in bytes 10..11. That is why the high byte is passed
			// first.
			byte[] headerBytes = new byte[FILE_HEADER_LENGTH];
			dataStream.readFully(headerBytes);

			dbfFileHeader = new DbfFileHeader();

			int totalRecordCount = getInt(headerBytes[7], headerBytes[6], headerBytes[5], headerBytes[4]);
			if (totalRecordCount <= 0)
				throw new ImportException(totalRecordCount == 0 ? "Файл импорта не содержит ни одного платежного поручения" : "Некорректный формат файла DBF"); //я знаю что это проверка на 0 =)
			dbfFileHeader.setTotalRecordCount(totalRecordCount);

			int headerLength = getInt(headerBytes[9], headerBytes[8]);
			if (headerLength < file.length() && headerLength > 0)
				//проверка соответствия содержимому
				//(т.е. не может быть больше или равно размеру файла, иначе файл состоит только из заголовка)
				//(и не может быть отрицательным или нулевым)
				dbfFileHeader.setHeaderLength(headerLength);
			else
				throw new ImportException("Некорректный формат файла DBF: невалидный заголовок");

			int singleRecordLength = getInt(headerBytes[11], headerBytes[10]);
			if (singleRecordLength > 0)
				//проверка соответствия содержимому
				//(т.е. размер записей*количество записей не может быть больше или равно размеру файла, иначе файл состоит только из заголовка)
				//(и не может быть отрицательным или нулевым)
				if (singleRecordLength * totalRecordCount < file.length())
					dbfFileHeader.setSingleRecordLength(singleRecordLength);
				else
					throw new ImportException("Некорректный формат файла DBF: невалидный размер записи");
			else
				throw new ImportException("Некорректный формат файла DBF: невалидный размер записи");

			// The header is 32 bytes of file header plus 32 bytes per field descriptor plus a
			// terminator. For example, a header length of 97 gives (97-32)/32 = 2 fields.
			int fieldCount = (headerLength - FIELD_HEADER_LENGTH) / FIELD_HEADER_LENGTH;
			dbfFieldHeaders = new ArrayList<>(fieldCount + 1);
			byte[] fieldHeaderBytes = new byte[FIELD_HEADER_LENGTH];
			for (int i = 0; i < fieldCount; i++) {
				dataStream.readFully(fieldHeaderBytes);
				DbfFieldHeader fieldHeader = new DbfFieldHeader();
				fieldHeader.setFieldName(getString(fieldHeaderBytes, 0, 11, settings.getDataEncoding()));
				fieldHeader.setFieldTypeChar((char) (0xFF & fieldHeaderBytes[11]));
				fieldHeader.setFieldLength(0xFF & fieldHeaderBytes[16]);
				fieldHeader.setDecimalPlace(0xFF & fieldHeaderBytes[17]);
				if ('D' == fieldHeader.getFieldTypeChar())
					fieldHeader.setDateFormat(settings.getDateFormat());
				fieldHeader.setFieldType(AbstractDbfFieldType.create(fieldHeader));
				dbfFieldHeaders.add(fieldHeader);
			}

			// The 0x0D terminator must directly follow the last descriptor.
			int HeaderTerminator = dataStream.read(); //пропускаем байт с окончанием заголовка
			if (HeaderTerminator != 0x0D)
				throw new ImportException("Некорректный формат файла DBF: невалидный заголовок");

			// Skips any bytes declared in the header length beyond the terminator. With 97 and 2
			// fields, 97-32-64-1 = 0.
			int leftOverHeaderLength = headerLength - FILE_HEADER_LENGTH - FIELD_HEADER_LENGTH * fieldCount - 1;
			dataStream.skipBytes(leftOverHeaderLength);
		}
	}

	/**
	 * Разбор двухбайтного бинарного представления целочисленного значения
	 *
	 * @param byte1 1 байт
	 * @param byte0 2 байт
	 * @return int Числовое представление значения
	 */
	private int getInt(byte byte1, byte byte0) {
		// Unsigned 16-bit value: bytes 0x61, 0x00 passed as (0x00, 0x61) give 97.
		return (((byte1 & 0xFF) << 8) | ((byte0 & 0xFF)));
	}

	/**
	 * Разбор четырехбайтного бинарного представления целочисленного значения
	 *
	 * @param byte3 4 байт
	 * @param byte2 3 байт
	 * @param byte1 2 байт
	 * @param byte0 1 байт
	 * @return int Числовое представление значения
	 */
	private int getInt(byte byte3, byte byte2, byte byte1, byte byte0) {
		// The top byte can set the sign bit, so very large counts come out negative and are
		// rejected by the caller.
		return (((byte3 & 0xFF) << 24) | ((byte2 & 0xFF) << 16) | ((byte1 & 0xFF) << 8) | ((byte0 & 0xFF)));
	}

	/**
	 * Прочитать следующую запись файла
	 * @return статус чтения требуется ли дальнейшее чтение
	 * @throws IOException
	 */
	private boolean readNext() throws IOException {
		ensureHeaderFilled();

		if (rowCount < dbfFileHeader.getTotalRecordCount()) {
			//начинаем построчное чтение записей
			byte[] rawRecord = new byte[dbfFileHeader.getSingleRecordLength()];
			dataStream.readFully(rawRecord);
			rowCount++;
			// Skips deleted records but stops at the last one. If that last record is deleted, the
			// flag check below fails and no group is produced.
			while (rawRecord[0] == DELETED_RECORD && rowCount < dbfFileHeader.getTotalRecordCount()) { //удаленные записи пропускаем
				dataStream.readFully(rawRecord);
				rowCount++;
			}
			// A flag other than the space character leaves records null, which the caller sees as
			// end of data even if more rows follow.
			if (rawRecord[0] == ACTUAL_RECORD) { //проверяем актуальность
				int fieldStartPosition = 1;
				records = new ArrayList<>();
				for (DbfFieldHeader fieldHeader : dbfFieldHeaders) {
					String rawRecordValue = getString(rawRecord, fieldStartPosition, fieldHeader.getFieldLength(), settings.getDataEncoding());
					// Field offsets start at 1 because byte 0 holds the deletion flag.
					fieldStartPosition = fieldStartPosition + fieldHeader.getFieldLength(); //смещаемся на следующее поле
					AbstractDbfFieldType fieldType = fieldHeader.getFieldType();
					String record = fieldType.format(rawRecordValue);
					records.add(record);
				}
			}
		}

		return records != null;
	}

	/**
	 * Преобразует байты в строку
	 *
	 * @param bytes    Байты
	 * @param startPos Стартовая позиция
	 * @param length   Количество считываемых байт
	 * @return String
	 */
	private String getString(byte[] bytes, int startPos, int length, String encoding) throws IOException {
		byte[] fieldBytes = new byte[length];
		System.arraycopy(bytes, startPos, fieldBytes, 0, length);
		// The slice is decoded with the configured encoding and trimmed, so padding spaces never
		// reach the field type.
		return new String(fieldBytes, encoding).trim();
	}
}
