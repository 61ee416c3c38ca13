/*
 * Reads the table at the start of a resource file: a magic integer, a zero-terminated header
 * string, and a count of entries that are each parsed by RecordHeader2. Reading stops after the
 * table, which leaves the stream positioned at the first resource body.
 */
package com.melrinia.ui;

import com.melrinia.util.RecordHeader2;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Чтение ресурсного файла
 */
public class ResourceFile {

	private static final int MAGIC_NUMBER = 0x45545459;

	private String		header;
	private RecordHeader2[]	entries;

	protected ResourceFile() {
    }

	/**
	 * Конструктор из внешнего источника данных
	 * @param inputSource	ресурсный файл в виде <b>InputStream</b>
	 */
    public ResourceFile(InputStream inputSource) throws IOException {
		DataInputStream sourceStream = new DataInputStream(inputSource);

		int magicNumber = sourceStream.readInt();

		if (magicNumber != MAGIC_NUMBER) {
			throw new RuntimeException("Invalid magic number");
		}
		StringBuffer buff= new StringBuffer();
		int nextChar;
		// Header is a zero-terminated string
		while ((nextChar = inputSource.read()) != 0) {
			if (nextChar < 0) {
				throw new EOFException();
			}
			buff.append((char)nextChar);
		}
		header = buff.toString();
		// Read as an unsigned short, so the count ranges from 0 to 65535.
		int resourceCount = sourceStream.readUnsignedShort();

		entries = new RecordHeader2[resourceCount];
		for (int i = 0; i < resourceCount; i++) {
			entries[i] = new RecordHeader2(sourceStream);
		}
	}

	public String getHeader() {
		return header;
	}

	public int getEntryCount() {
		return entries.length;
	}

	public RecordHeader2 getEntry(int n) {
		return entries[n];
	}
}
