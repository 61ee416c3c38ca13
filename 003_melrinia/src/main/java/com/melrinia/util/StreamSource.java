package com.melrinia.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A class to wrap a RandomAccessFile or ByteReader with a uniform read() and seek() interface.
 */
class StreamSource {

   /**
    * Exactly one of file and delegate is set, depending on which constructor was used. file is
    * checked first in every method.
    */
   private RandomAccessFile file = null;
   private ByteReader delegate = null;

   /**
    * Constructs an instance wrapping a file.
    *
    * @param file the RandomAccessFile to wrap
    */
   public StreamSource(RandomAccessFile file) {
      this.file = file;
   }


   /**
    * Constructs an instance wrapping a ByteReader.
    *
    * @param delegate the ByteReader to wrap
    */
   public StreamSource(ByteReader delegate) {
      this.delegate = delegate;
   }


   /**
    * Reads a single byte.
    *
    * @return the value read from the wrapped source, or -1 if nothing is wrapped
    * @throws IOException if the wrapped source cannot be read
    */
   public int read() throws IOException {
      if (file != null) {
         return file.read();
      }
      else if (delegate != null) {
         return delegate.read();
      }
      // When nothing is wrapped, this returns -1, the same value that signals end of stream, so
      // the caller gets no error.
      return -1;
   }


   /**
    * Repositions the stream to a new byte offset from the instance's start.
    *
    * @param pos the new byte offset
    * @throws IOException if the stream cannot be repositioned
    */
   public void seek(long pos) throws IOException {
      if (file != null) {
         file.seek(pos);
      }
      else if (delegate != null) {
         // When nothing is wrapped, seek quietly does nothing.
         delegate.setPosition(pos);
      }
   }


   /**
    * Returns the current byte offset from the instance's start.
    *
    * @return the current byte offset from the instance's start, or -1 if nothing is wrapped
    * @throws IOException if the wrapped source cannot be accessed
    */
   public long position() throws IOException {
      if (file != null) {
         return file.getFilePointer();
      }
      else if (delegate != null) {
         return delegate.getPosition();
      }
      return -1;
   }

}
