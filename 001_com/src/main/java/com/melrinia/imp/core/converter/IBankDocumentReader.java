/*
 * Reads a Cp1251 text file of key=value records separated by blank lines and returns one
 * ImportDocument per record. A record holding only Content-Type sets the type stamped on the
 * documents after it, and such a record must open the file unless reading resumes from a byte
 * position. The stream opens on the first read, and content holds one parsed document until
 * nextDocument takes it.
 */
package com.melrinia.imp.core.converter;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.io.CountingBufferedInputStream;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class IBankDocumentReader implements Closeable  {

	private static final String CONTENT_TYPE_KEY = "Content-Type";
	private static final String DEFAULT_FILE_ENCODING = "Cp1251";
	
	private CountingBufferedInputStream stream;
	private File file;
	private String docType;
	/**
	 * Byte offset to resume from; when it is non-zero, the header is not read, so docType comes
	 * from the constructor.
	 */
	private long position;
	private ImportDocument content;
	
	public IBankDocumentReader(File file) {
		this(file, null, 0L);
	}
	
	public IBankDocumentReader(File file, String docType, long position) {
		this.file = file;
		this.docType = docType;
		this.position = position;
	}
	
	/**
	 * Проверет, есть ли в файле еще документы?
	 * 
	 * @throws IOException 
	 */
	public boolean hasDocument() throws IOException {
		// A held non-empty document counts without reading; otherwise the next record is parsed.
		if (!checkContent() && !readNext()) {
			return false;
		}
		return true;
	}

	/**
	 * Возвращает очередной документ из файла.
	 * 
	 * @throws IOException 
	 */
	public ImportDocument nextDocument() throws IOException {
		if (hasDocument()) {
			ImportDocument next = content;
			content = null;
			return next;
		}
		return null;
	}
	
	@Override
	public void close() throws IOException {
		if (stream != null) {
			stream.close();
			stream = null;
		}
	}
	
	/**
	 * Valid only after the first read and before close, because stream is created lazily and
	 * nulled by close.
	 */
	public long getReadedBytes() {
		return stream.getReadedBytesCount();
	}
	
	public String getDocType() {
		return docType;
	}
	
	/**
	 * Получает из файла очередной документ.
	 */
	private boolean readNext() {
		try {
			if (stream == null) {
				stream = new CountingBufferedInputStream(new FileInputStream(file));
				if (position == 0L) {
					readHeader();
				} else {
					stream.skip(position);
				}
			}
			return parseContent();
		} catch (IOException e) {
			throw new ImportException("Некорректный формат файла", e);
		}
	}
	
	/**
	 * Проверяет заполнен ли прочитанный документ.
	 */
	private boolean checkContent() {
		if (content == null || content.isEmpty()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Получает из файла заголовок документов с их типом.
	 * 
	 * @throws IOException
	 */
	private void readHeader() throws IOException {
		// читаем заголовок
		ImportDocument header = new ImportDocument();
		parseFromWindowsStream(stream, DEFAULT_FILE_ENCODING, header);
		// The header record must contain Content-Type and no other field, for example
		// Content-Type=doc/payment followed by a blank line.
		if (header.size() == 1 && header.get(CONTENT_TYPE_KEY) != null) {
			docType = header.get(CONTENT_TYPE_KEY);
		} else {
			throw new ImportException("Некорректный формат файла");
		}
	}
	
	/**
	 * Получает из файла очередной документ.
	 * 
	 * @throws IOException 
	 */
	private boolean parseContent() throws IOException {
		if (stream.available() > 0) {
			content = new ImportDocument();
			// Skips blank records and type-only records, so a type record switches docType for the
			// documents after it. A record that mixes Content-Type with other fields is rejected.
			do {
				parseFromWindowsStream(stream, DEFAULT_FILE_ENCODING, content);
				if (content.get(CONTENT_TYPE_KEY) != null) {
					if (content.size() == 1) {
						docType = content.get(CONTENT_TYPE_KEY);
						content = new ImportDocument();
					} else {
						throw new ImportException("Некорректный формат файла");
					}
				}
			} while (content.isEmpty() && stream.available() > 0);
			// записываем тип.
			content.setDocType(docType);
		}
		return checkContent();
	}
	
	/**
	 * Парсинг записей их файла.
	 * 
	 * @param is
	 * @param encoding
	 * @param bnfRec
	 * @throws IOException
	 */
	private static void parseFromWindowsStream(InputStream is, String encoding, ImportDocument bnfRec) throws IOException {
		// Разбиение на строки
		byte[] buffer = new byte[80];
		// Reads one record: lines up to a blank line or end of stream. Each line containing '=' is
		// stored as key and value split at the first '='; lines without '=' are dropped. Example:
		// A=1, B=x\ny (backslash then n) and an empty line give A=1 and B holding x, a line feed
		// and y.
		int c, i = 0, lastChar = 0;
		c = is.read();
		// A leading CR is dropped so that a CRLF blank line still ends the record.
		if (c == '\r') 
			c = is.read();
		while (c != '\n' && c >= 0) {
			do {
				int next;
				// A double backslash decodes to one backslash and backslash-n to a line feed; any
				// other backslash is kept, and the character after it is handled on the next pass.
				if (c == '\\') {
					int escaped = is.read();
					switch (escaped) {
					case '\\':
						c = '\\'; 
						next = is.read();
						break;
					case 'n':
						c = '\n'; 
						next = is.read();
						break;
					default:
						// символ после '\' не экранирован, он будет обработан следующим
						next = escaped;
						c = '\\'; 
						break;
					}
				} else {
					next = is.read();
					// A CR before LF is dropped; a CR followed by anything else is kept in
					// lastChar and written right after c.
					if (next == '\r') {
						// обработка случая '\r\n' !!
						next = is.read();
						if (next != '\n') {
							// сохраним '\r'
							lastChar = '\r';
						}
					}
				}

				// Doubles the buffer once fewer than two bytes are free, since c and a remembered
				// CR may both be written.
				if (i >= buffer.length - 1) {
					byte[] newBuffer = new byte[2 * buffer.length];
					System.arraycopy(buffer, 0, newBuffer, 0, i);
					buffer = newBuffer;
				}
				buffer[i++] = (byte) c;
				if (lastChar != 0) {
					buffer[i++] = (byte) lastChar; // записываем то, что запомнили
					lastChar = 0;
				}
				c = next;
			} while (c != '\n' && c >= 0);

			// Reads the first character of the next line before this line is parsed; if it is LF,
			// after an optional CR, the outer loop ends the record.
			c = is.read();
			if (c == '\r') {
				// обработка случая '\r\n'
				c = is.read();
				if (c != '\n') {
					// сохраним '\r'
					if (i >= buffer.length) {
						byte[] newBuffer = new byte[2 * buffer.length];
						System.arraycopy(buffer, 0, newBuffer, 0, i);
						buffer = newBuffer;
					}
					buffer[i++] = '\r'; // записываем то, что запомнили
				}
			}
			// парсим строку
			String str = null;
			if (encoding == null)
				str = new String(buffer, 0, i, DEFAULT_FILE_ENCODING);
			else
				str = new String(buffer, 0, i, encoding);
			int idx = str.indexOf('=');
			if (idx != -1) {
				bnfRec.put(str.substring(0, idx), str.substring(idx + 1));
			}
			i = 0; // для новой строки
		}

	}

}
