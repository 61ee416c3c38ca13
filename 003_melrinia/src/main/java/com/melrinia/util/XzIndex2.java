/*
 * Keeps the records of a stream index together with a digest of every record's sizes, and checks
 * an index read from a stream against them. readIndex replays the stored records into a fresh
 * instance, which must end with the same totals and digest. It then checks the zero padding and a
 * trailing CRC32 over everything read.
 */
package com.melrinia.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class XzIndex2 extends StreamIndex
{
	private Checksum digest;

	public XzIndex2()
	{
		super(new LzmaException());
		// Falls back to a CRC32 checksum when the SHA-256 digest cannot be created.
		try {
			digest = new Sha256Digest();
		} catch (NoSuchAlgorithmException e) {
			digest = new Crc32Checksum();
		}
	}

	@Override
	public void addRecord(long unpaddedSize, long uncompressedSize)
	throws EncodingException
	{
		super.addRecord(unpaddedSize, uncompressedSize);
		// Each record adds 16 bytes to the digest: both sizes as big-endian longs.
		ByteBuffer buf = ByteBuffer.allocate(2 * 8);
		buf.putLong(unpaddedSize);
		buf.putLong(uncompressedSize);
		digest.update(buf.array());
	}

	public void readIndex(InputStream src) throws IOException
	{
		CRC32 crc32 = new CRC32();
		// Primes the CRC with a zero byte, which this method does not read itself.
		crc32.update(0x00);

		CheckedInputStream inChecked = new CheckedInputStream(src, crc32);

		if (VarIntReader.read(inChecked) != recordCount)
			throw new LzmaException("XZ Index is corrupt");

		XzIndex2 that = new XzIndex2();

		for (long i = 0; i < recordCount; ++i) {
			long unpaddedSize = VarIntReader.read(inChecked);
			long uncompressedSize = VarIntReader.read(inChecked);

			try {
				that.addRecord(unpaddedSize, uncompressedSize);
			} catch (EncodingException e) {
				throw new LzmaException("XZ Index is corrupt");
			}

			// Running totals are checked after each record, so reading stops as soon as any total
			// exceeds the expected value.
			if (that.totalSize > totalSize
					|| that.uncompressedSize > this.uncompressedSize
					|| that.indexSize > indexSize)
				throw new LzmaException("XZ Index is corrupt");
		}

		if (that.totalSize != totalSize
				|| that.uncompressedSize != uncompressedSize
				|| that.indexSize != indexSize
				|| !Arrays.equals(that.digest.getDigestBytes(), digest.getDigestBytes()))
			throw new LzmaException("XZ Index is corrupt");

		DataInputStream inData = new DataInputStream(inChecked);

		for (int i = getPadding(); i > 0; --i)
			if (inData.readUnsignedByte() != 0x00)
				throw new LzmaException("XZ Index is corrupt");

		// The value is taken before the stored CRC is read, because those four bytes also pass
		// through the checked stream; they are compared least significant byte first.
		long value = crc32.getValue();

		for (int i = 0; i < 4; ++i)
			if (((value >>> i * 8) & 0xFF) != inData.readUnsignedByte())
				throw new LzmaException("XZ Index is corrupt");
	}
}
