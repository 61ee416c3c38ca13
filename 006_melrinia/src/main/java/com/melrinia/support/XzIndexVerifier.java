/*
 * Checks a stored XZ index against the records already registered through addRecord. Each
 * addRecord passes the two sizes to the base totals and also feeds them into a running hash.
 * verifyIndex reads the stored index and replays its records into a second verifier. It then
 * requires an equal record count, sums, list size and hash, zero padding, and a matching
 * little-endian CRC32.
 */
package com.melrinia.support;

import com.melrinia.util.Sha256Digest;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class XzIndexVerifier extends IndexBase {

  private IntegrityCheck hash;

  /**
   * Uses a SHA-256 check when the platform provides it, and FallbackCheck otherwise.
   */
  public XzIndexVerifier() {
	  super(new CorruptInputException());
      try {
		hash = new Sha256Digest();
	} catch (NoSuchAlgorithmException e) {
		hash = new FallbackCheck();
	}
  }

  @Override
  public void addRecord(long unpaddedSize, long uncompressedSize) throws InvalidRecordException {
    super.addRecord(unpaddedSize, uncompressedSize);

    // Each record adds 16 bytes to the hash, both sizes as big-endian longs, so the same records
    // in another order give a different hash.
    ByteBuffer buf = ByteBuffer.allocate(2 * 8);
    buf.putLong(unpaddedSize);
    buf.putLong(uncompressedSize);
    hash.update(buf.array());
  }

  public void verifyIndex(InputStream in)
          throws IOException {
    CRC32 crc32 = new CRC32();
    // The CRC starts with a 0x00 byte because the XZ index CRC32 covers the leading zero indicator
    // byte, which is not part of this stream.
    crc32.update(0x00);
    CheckedInputStream inChecked = new CheckedInputStream(in, crc32);

    if (VarIntReader.read(inChecked) != this.recordCount) {
      throw new CorruptInputException("XZ Index is corrupt");
    }

    XzIndexVerifier check = new XzIndexVerifier();
    for (long i = 0; i < recordCount; ++i) {
      long unpadded = VarIntReader.read(inChecked);
      long uncompressed = VarIntReader.read(inChecked);

      try {
        check.addRecord(unpadded, uncompressed);
      } catch (InvalidRecordException e) {
        throw new CorruptInputException("XZ Index is corrupt");
      }

      // Stops as soon as a running total exceeds the expected one, without reading further
      // records.
      if (check.unpaddedSum > this.unpaddedSum
              || check.uncompressedSum > this.uncompressedSum
              || check.indexListSize > this.indexListSize) {
        throw new CorruptInputException("XZ Index is corrupt");
      }
    }

    if (check.unpaddedSum != this.unpaddedSum
            || check.uncompressedSum != this.uncompressedSum
            || check.indexListSize != this.indexListSize
            || !Arrays.equals(check.hash.finish(), hash.finish())) {
      throw new CorruptInputException("XZ Index is corrupt");
    }

    DataInputStream inData = new DataInputStream(inChecked);
    // Padding bytes are read through the checked stream, so they count toward the CRC, and each
    // one must be zero.
    for (int i = getPaddingSize(); i > 0; --i) {
      if (inData.readUnsignedByte() != 0x00) {
        throw new CorruptInputException("XZ Index is corrupt");
      }
    }

    long value = crc32.getValue();
    // The four stored CRC bytes come least significant first: the first must equal value & 0xFF,
    // and the second (value >>> 8) & 0xFF.
    for (int i = 0; i < 4; ++i) {
      if (((value >>> i * 8) & 0xFF) != inData.readUnsignedByte()) {
        throw new CorruptInputException("XZ Index is corrupt");
      }
    }
  }
}
