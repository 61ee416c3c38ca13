package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

/**
 * Writes the Index field of an XZ Stream.
 */
public class XzIndexWriter extends StreamIndex {
    /**
     * Info about each Block in the Stream.
     */
    private final ArrayList records = new ArrayList();

    public XzIndexWriter() {
        super(new EncodingException("XZ Stream or its Index has grown too big"));
    }

    /**
     * Add information about a new Block to the Index.
     */
    @Override
    public void addRecord(long unpadded, long uncompressed) throws EncodingException {
        // The superclass runs first. If its limit check throws, records is left unchanged.
        super.addRecord(unpadded, uncompressed);
        records.add(new LongPair(unpadded, uncompressed));
    }

    /**
     * Encode the Index field.
     */
    public void writeIndex(OutputStream out) throws IOException {
        final CRC32 crc32 = new CRC32();
        // The CRC covers the indicator, record count, records and padding. The CRC bytes
        // themselves go straight to out, outside the checksum.
        final CheckedOutputStream outChecked
                = new CheckedOutputStream(out, crc32);

        // Index Indicator
        outChecked.write(0x00);

        // Number of Records
        ByteWriter.writeVarLength(outChecked, recordCount);

        // List of Records
        for (Iterator i = records.iterator(); i.hasNext();) {
            LongPair record = (LongPair) i.next();
            // low is the unpadded size and high the uncompressed size, in the order recordBlock
            // received them.
            ByteWriter.writeVarLength(outChecked, record.low);
            ByteWriter.writeVarLength(outChecked, record.high);
        }

        // Index Padding
        for (int i = getPadding(); i > 0; --i)
            outChecked.write(0x00);

        // CRC32
        final long value = crc32.getValue();
        // The CRC is written low byte first. For example, 0x12345678 gives 78 56 34 12.
        for (int i = 0; i < 4; ++i)
            out.write((byte) (value >>> (i * 8)));
    }
}
