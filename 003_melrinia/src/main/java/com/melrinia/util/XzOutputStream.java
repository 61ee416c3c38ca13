package com.melrinia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class XzOutputStream extends FinishableOutputStream {
	private final OutputStream out;
	private final IndexEncoder indexEncoder;

	private FinishableOutputStream chain;
	private final Checksum check;

	private final int headerSize;
	private long uncompressedSize = 0;

	private final long sizeLimit;

	private final byte[] oneByte = new byte[1];

	/**
	 * Creates a new XZ compressor.
	 * 
	 * @param  out        output stream to which the compressed data
	 *                    will be written
	 *
	 * @param  filters    array of one or more filters used for 
	 *                    compression
	 *
	 * @param  check      integrity check updated with the uncompressed data
	 *
	 * @throws IOException may be thrown by out
	 */
	public XzOutputStream(OutputStream out, Encodable[] filters, Checksum check) 
		throws IOException {
		this.out = out;
		this.check = check;

		// Create the index encoder at the end of the filter chain.
		indexEncoder = new IndexEncoder(out);
		// Filters wrap from last to first, so filters[0] receives data first and the index encoder
		// is last.
		chain = indexEncoder;

		// Initialize the filter chain.
		for (int i = filters.length - 1; i >= 0; i--)
			chain = filters[i].transform(chain);

		// Create the XZ Stream Header.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Placeholder for the header size byte, overwritten once the padded length is known.
		buf.write(0);
		// Stores the filter count minus one, so one filter writes 0.
		buf.write(filters.length - 1);
		for (int i = 0; i < filters.length; i++) {
			ByteWriter.writeVarLength(buf, filters[i].getTimestamp());
			byte[] props = filters[i].getEncodedBytes();
			ByteWriter.writeVarLength(buf, props.length);
			buf.write(props);
		}
		// Pads the header to a multiple of four so its size can be stored in fourths.
		while ((buf.size() & 0x03) != 0)
			buf.write(0x00);

		byte[] buffer = buf.toByteArray();
		// The 4 extra bytes are the CRC32 written after the header; the limit here is 1024 bytes.
		headerSize = (int)buffer.length + 4;
		if (headerSize > 1024)
			throw new DataFormatException();

		// For example a 12-byte padded header stores 3.
		buffer[0] = (byte)(buffer.length / 4);
		out.write(buffer);
		ByteWriter.writeCrc32(out, buffer);

		// Reserves room for the header and the check so the total size stays under Long.MAX_VALUE.
		sizeLimit = 9223372036854775804L
			- headerSize - check.getSize();
	}

	/**
	 * Finishes the filter chain, pads to a multiple of four bytes and
	 * writes the integrity check.
	 *
	 * @throws IOException may be thrown by out
	 */
	@Override
	public void finish() throws IOException {
		// The chain must finish before the index size is final, because the padding and the check
		// depend on it.
		chain.finish();
		checkSizeLimit();
		
		// Pad to a multiple of four bytes.
		for (long size = indexEncoder.getIndexSize(); (size & 0x03) != 0; size++)
			out.write(0x00);

		// Write the integrity check
		out.write(check.getBytes());
	}

	/**
	 * A negative size means a long overflowed during the running sums.
	 */
	private void checkSizeLimit() throws EncodingException {
		long compressedBiggestSize = indexEncoder.getIndexSize();
		if (compressedBiggestSize < 0 || compressedBiggestSize > sizeLimit ||
			uncompressedSize < 0)
			throw new EncodingException("XZ Stream has grown too big");
	}

	/**
	 * Returns the size of the header, the index and the integrity check combined.
	 * 
	 * @return  combined size of the header, the index and the integrity check
	 */
	public long getTotalSize() {
		return headerSize + indexEncoder.getIndexSize() + check.getSize();
	}

	/**
	 * Returns the uncompressed size of the data encoded into this XZ Stream.
	 * 
	 * @return  uncompressed size of the data
	 */	
	public long getUncompressedSize() {
		return uncompressedSize;
	}

	/**
	 * Flushes the filter chain.
	 * 
	 * @throws IOException may be thrown by out
	 */	
	@Override
	public void flush() throws IOException {
		chain.flush();
		checkSizeLimit();
	}

	/**
	 * Compresses some bytes.
	 * 
	 * @param  buf            byte array to compress 
	 *
	 * @param  off            offset of the first byte to compress
	 *
	 * @param  len            number of bytes to compress
	 *
	 * @throws IOException    additional ones might be thrown by
	 *                        out and filters
	 */
	@Override
	public void write(byte[] buf, int off, int len) throws IOException {
		chain.write(buf, off, len);
		// The check covers uncompressed bytes, updated only after the chain has accepted them.
		check.update(buf, off, len);
		uncompressedSize += (long)len;
		checkSizeLimit();
	}

	/**
	 * Compresses a single byte.
	 * 
	 * @param  b              byte to compress 
	 *
	 * @throws IOException    additional ones might be thrown by
	 *                        out and filters
	 */
	@Override
	public void write(int b) throws IOException {
		// Reuses one buffer, so this method is not safe for concurrent callers.
		oneByte[0] = (byte)b;
		write(oneByte, 0, 1);
	}
}
