/*
 * Writes a dBASE table. The constructors emit the header and field descriptors at once, addRecord
 * appends one fixed-width record per call, and close writes the end marker. The header's record
 * count is written as zero and is patched in by close only when the writer was built from a file
 * path, by reopening that file; with a caller's stream it stays zero. The fields are fixed for the
 * writer's life, and every record must match them in count.
 */
package com.melrinia.ui;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public class DbfWriter{

    private BufferedOutputStream out = null;

    /**
     * Records written so far; close stores this value in the header.
     */
    private int recordCount = 0;

    private DbfField[] fields = null;

    /**
     * Null when the writer is built from a stream, which makes close skip the header patch.
     */
    private String filePath = null;

    /**
     * Null means addRecord encodes with the platform default charset.
     */
    private String charsetName = null;


    public DbfWriter(String file, DbfField[] fields) throws ChainedException2{
        filePath = file;
        try{
            FileOutputStream fos = new FileOutputStream(filePath);
            initialize(fos, fields);
        } catch(FileNotFoundException e){
            throw new ChainedException2(e);
        }
    }

    public DbfWriter(OutputStream out, DbfField[] fields) throws ChainedException2{
        initialize(out, fields);
    }

    public DbfWriter(String file, DbfField[] fields, String charsetName) throws ChainedException2{
        filePath = file;
        try{
            this.charsetName = charsetName;
            FileOutputStream fos = new FileOutputStream(filePath);
            initialize(fos, fields);
        } catch(FileNotFoundException e){
            throw new ChainedException2(e);
        }
    }

    private void initialize(OutputStream out, DbfField[] fields) throws ChainedException2{
        this.fields = fields;
        try{
            this.out = new BufferedOutputStream(out);

            writeHeader();

            for (int i = 0; i < fields.length; i++){
                writeFieldDescriptor(fields[i]);
            }
            // 0x0d ends the field descriptor array; the header length computed in writeHeader
            // counts this byte as its final +1.
            this.out.write(0x0d);
            this.out.flush();
        } catch(Exception e){
            throw new ChainedException2(e);
        }
    }

    private void writeHeader() throws IOException{
        byte[] header = new byte[16];
        // A version byte comes first, then the current date as year mod 100, month 1 to 12 and day
        // of month.
        header[0] = (byte) 3;

        Calendar calendar = Calendar.getInstance();

        header[1] = (byte) (calendar.get(Calendar.YEAR) % 100);
        header[2] = (byte) (calendar.get(Calendar.MONTH) + 1);
        header[3] = (byte) calendar.get(Calendar.DAY_OF_MONTH);

        header[4] = (byte) 0;
        header[5] = (byte) 0;
        header[6] = (byte) 0;
        header[7] = (byte) 0;

        // 32 bytes for the header, plus 32 per field descriptor, plus the terminator. Three fields
        // give 4*32+1 = 129, stored low byte first as 129, 0.
        int headerLength = (fields.length + 1) * 32 + 1;
        header[8] = (byte) (headerLength % 256);
        header[9] = (byte) (headerLength / 256);

        // Starts at 1 for the flag byte that addRecord writes before each record; fields of
        // lengths 10 and 8 give 19.
        int recordLength = 1;
        for (int i = 0; i < fields.length; i++){
            recordLength += fields[i].getLength();
        }
        header[10] = (byte) (recordLength % 256);
        header[11] = (byte) (recordLength / 256);

        header[12] = 0;
        header[13] = 0;
        header[14] = 0;
        header[15] = 0;

        out.write(header, 0, header.length);

        // The second run of 16 zero bytes completes the 32-byte header block.
        for (int i = 0; i < 16; i++){
            header[i] = 0;
        }
        out.write(header, 0, header.length);

    }

    private void writeFieldDescriptor(DbfField field) throws IOException{
        final int SIZE = 16;
        byte[] descriptor = new byte[SIZE];
        String name = field.getName();
        // Names are cut to 10 characters, and each char is cast to a byte, so only its low 8 bits
        // survive. Bytes up to index 10 are zeroed, so the name ends with a zero byte.
        int len = name.length();
        if (len > 10){
            len = 10;
        }

        for (int i = 0; i < len; i++){
            descriptor[i] = (byte) name.charAt(i);
        }

        for (int i = len; i <= 10; i++){
            descriptor[i] = 0;
        }

        descriptor[11] = (byte) field.getType();

        descriptor[12] = 0;
        descriptor[13] = 0;
        descriptor[14] = 0;
        descriptor[15] = 0;

        out.write(descriptor, 0, descriptor.length);

        for (int i = 0; i < SIZE; i++){
            descriptor[i] = 0;
        }

        // The second half of the 32-byte descriptor holds the length and the decimal count, one
        // byte each, so values over 255 wrap.
        descriptor[0] = (byte) field.getLength();

        descriptor[1] = (byte) field.getDecimalCount();

        out.write(descriptor, 0, descriptor.length);
    }

    public void addRecord(Object[] record) throws ChainedException2{
        if (record.length != fields.length){
            throw new ChainedException2("Error adding record: Wrong number of values. Expected " + fields.length + ", got " + record.length + ".");
        }

        // The record body is the header's record length minus the flag byte.
        int len = 0;
        for (int i = 0; i < fields.length; i++){
            len += fields[i].getLength();
        }
        byte[] buffer = new byte[len];

        int offset = 0;

        for (int i = 0; i < fields.length; i++){
            byte[] b;
            String s;
            s = fields[i].format2(record[i]);

            try{
                // Cp866 goes through the project codec instead of String.getBytes. Other names go
                // to the JDK, which throws UnsupportedEncodingException for unknown charsets.
                if (charsetName != null){
                    if ("Cp866".equalsIgnoreCase(charsetName)){
                        b = com.melrinia.harver.core.io.CharCodec.encodeCp866(s.toCharArray());
                    } else{
                        b = s.getBytes(charsetName);
                    }
                } else{
                    b = s.getBytes();
                }
            } catch(UnsupportedEncodingException ex){
                throw new ChainedException2(ex);
            }
            // Only the first getLength() bytes of the encoded value are copied, so the formatted
            // text must encode to at least that many bytes.
            for (int l = 0; l < fields[i].getLength(); l++){
                buffer[offset + l] = b[l];
            }
            offset += fields[i].getLength();
        }

        try{
            // A space in the flag byte marks the record as not deleted.
            out.write((int) ' ');
            out.write(buffer, 0, buffer.length);
            out.flush();
        } catch(IOException e){
            throw new ChainedException2(e);
        }
        // The count rises only after the write and flush succeed.
        recordCount++;
    }

    public void close() throws ChainedException2{
        try{
            // 0x1A marks the end of the file and must be written before the stream is closed.
            out.write(0x1A);
            out.close();
            if (filePath == null){
                return;
            }

            // patch the record count into the header (little-endian, offset 4)
            RandomAccessFile raf = new RandomAccessFile(filePath, "rw");
            raf.seek(4);

            byte[] countBytes = new byte[4];

            // Little-endian: for example, 300 records give the bytes 44, 1, 0, 0.
            countBytes[0] = (byte) (recordCount % 256);
            countBytes[1] = (byte) ((recordCount / 256) % 256);
            countBytes[2] = (byte) ((recordCount / 65536) % 256);
            countBytes[3] = (byte) ((recordCount / 16777216) % 256);

            raf.write(countBytes, 0, countBytes.length);
            raf.close();
        } catch(IOException e){
            throw new ChainedException2(e);
        }
    }


}
