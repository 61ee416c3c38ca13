/*
 * Declares a byte-array codec contract: a length plus write, read, fill and reset operations.
 */
package com.melrinia.ui;

interface ByteBufferCodec {
	public abstract int getLength();

	public abstract void writeBytes(byte[] data);

	public abstract void readBytes(byte[] data);

	public abstract void fill(byte[] data);
	
	public abstract void reset();
}
