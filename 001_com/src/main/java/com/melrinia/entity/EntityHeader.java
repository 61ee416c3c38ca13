/*
 * Parses a binary entity header in this order: a 4-byte big-endian magic value, a zero-terminated
 * byte string taken as the encoding name, an unsigned 16-bit stream count, then that many
 * StreamHeader records read from the same stream.
 */
package com.melrinia.entity;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class EntityHeader {
	private String encoding;
	private StreamHeader[] streamHeader;

	private final static int MAGIC= 0x45545459;

	protected EntityHeader() {}

	public EntityHeader(InputStream is) throws IOException {
		DataInputStream dis= new DataInputStream(is);
		int magic;
		magic= dis.readInt();
		if(magic != MAGIC)
			throw new RuntimeException("Invalid magic number");

		StringBuffer buf= new StringBuffer();
		int b;
		// Each byte becomes one char as is; the terminating zero is consumed and not stored.
		while((b= is.read()) != 0) {
			if(b == -1)
				throw new EOFException();
			buf.append((char)b);
		}
		encoding= buf.toString();

		int streamsNumber= dis.readUnsignedShort();
		streamHeader= new StreamHeader[streamsNumber];

		for(int i= 0; i < streamsNumber; i++)
			streamHeader[i]= new StreamHeader(dis);
	}

	public String getEncoding() {
		return encoding;
	}

	public int getStreamsCount() {
		return streamHeader.length;
	}

	public StreamHeader getStreamHeader(int i) {
		return streamHeader[i];
	}
}
