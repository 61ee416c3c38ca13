/*
 * Adapts a RandomAccessFile to SeekableInputStream by passing each read, seek, length and position
 * call straight to the file. The file and path constructors open the file read-only. The third
 * constructor wraps a file the caller opened, and close closes that file as well.
 */
package com.melrinia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessReader extends SeekableInputStream {
    protected RandomAccessFile file = null;

    public RandomAccessReader(File file_) throws FileNotFoundException {
        file = new RandomAccessFile(file_, "r");
    }
    public RandomAccessReader(String name_) throws FileNotFoundException {
        file = new RandomAccessFile(name_, "r");
    }
    public RandomAccessReader(RandomAccessFile file_) {
        file = file_;
    }
    public int read() throws IOException {
        return file.read();
    }
    public int read(byte[] ba) throws IOException {
        return file.read(ba);
    }
    public int read(byte[] ba, int ofs, int len) throws IOException {
        return file.read(ba, ofs, len);
    }
    public void close() throws IOException {
        file.close();
    }
    public long length() throws IOException {
        return file.length();
    }
    public long position() throws IOException {
        return file.getFilePointer();
    }
    public void seek(long position) throws IOException {
        // Seeking past the end is allowed; later reads then return -1.
        file.seek(position);
    }
}
