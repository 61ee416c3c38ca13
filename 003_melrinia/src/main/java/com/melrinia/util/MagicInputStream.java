package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.CompressorInputStream;
import org.tukaani.xz.SingleXZInputStream;
import org.tukaani.xz.XZInputStream;

/**
 * InputStream implementation for filtering a magic sequence
 * out of a stream skipping optional stream padding.
 */
public class MagicInputStream
 extends CompressorInputStream
{

   private final InputStream input;

   /**
    * Determines whether the given byte sequence begins with the magic signature.
    * 
    * @param header the byte sequence to test
    * @param available the number of valid bytes in the sequence
    * @return {@code true} if the sequence begins with the magic signature,
    *   {@code false} otherwise
    */
   public static boolean startsWithSignature(byte[] header, int available)
   {
       // Too few valid bytes cannot hold the signature, and this check also keeps the loop from
       // reading past them.
       if (available < FormatConstants.MAGIC_BYTES.length) {
          return false;
       }
       for (int i = 0;i < FormatConstants.MAGIC_BYTES.length;i++) {
          if (header[i] != FormatConstants.MAGIC_BYTES[i]) {
             return false;
          }
       }
       return true;
   }

   /**
    * Creates a new MagicInputStream, searching for a magic sequence
    * in the given InputStream holding a single stream.
    * @param input the InputStream to examine
    * @throws IOException if an I/O error occurs
    */
   public MagicInputStream(InputStream input)
    throws IOException
   {
      this(input, false);
   }

   /**
    * Creates a new MagicInputStream, searching for a magic sequence
    * in the given InputStream, optionally taking padding and further streams.
    * @param input the InputStream to examine
    * @param skipFront whether padding and concatenated streams are taken
    * @throws IOException if an I/O error occurs
    */
   public MagicInputStream(InputStream input, boolean skipFront)
    throws IOException
   {
      if (skipFront) {
         // Padding and concatenated streams are delegated to a dedicated stream; this class only counts bytes
         // read through it.
         this.input = new XZInputStream(input);
      }
      else {
         this.input = new SingleXZInputStream(input);
      }
   }

   /**
    * @see InputStream#read()
    */
   @Override
   public int read() throws IOException
   {
      int result = input.read();
      // End of stream is passed to count() as -1 so no byte is added for it.
      count(result == -1 ? -1 : 1);
      return result;
   }

   /**
    * @see InputStream#read(byte[], int, int)
    */
   @Override
   public int read(byte[] bytes, int offset, int length)
    throws IOException
   {
      int result = input.read(bytes, offset, length);
      // The raw result, possibly -1 at end of stream, is forwarded unchanged to count().
      count(result);
      return result;
   }

   /**
    * @see InputStream#skip
    */
   @Override
   public long skip(long length)
    throws IOException
   {
      // Skipped bytes bypass count(), so the total counts only bytes actually read.
      return input.skip(length);
   }

   /**
    * @see InputStream#available
    */
   @Override
   public int available()
    throws IOException
   {
      return input.available();
   }

   /**
    * @see InputStream#close
    */
   @Override
   public void close() throws IOException
   {
      input.close();
   }
}
