package com.melrinia.entity;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * One entry of an EntityHeader: the stream's name, zero-terminated single-byte text as the
 * header's encoding name is, then its body size as a 32-bit int. Bodies follow the header in
 * entry order.
 */
public class StreamHeader {
	private String name;
	private int size;

	public StreamHeader(DataInputStream dis) throws IOException {
		StringBuffer buf= new StringBuffer();
		int b;
		while((b= dis.read()) != 0) {
			if(b == -1)
				throw new EOFException();
			buf.append((char)b);
		}
		name= buf.toString();
		size= dis.readInt();
	}

	public String getName() {
		return name;
	}

	public int getSize() {
		return size;
	}
}
