/*
 * Forwards each write, flush and close to a target stream that setOut can replace, so whoever
 * holds this object keeps it while the output is redirected.
 */
package com.melrinia.ui;

import java.io.IOException;
import java.io.OutputStream;

class ForwardingOutputStream
   extends java.io.OutputStream
{
   public ForwardingOutputStream(OutputStream out)
   {
      this.out = out;
   }
   /**
    * The old target is neither flushed nor closed here.
    */
   public void setOut(OutputStream out)
   {
      this.out = out;
   }
   public void write(int b) throws IOException
   {
      out.write(b);
   }
   public void write(byte[] bytes)
      throws java.io.IOException
   {
      write(bytes, 0, bytes.length);
   }
   public void write(byte[] bytes, int offset, int length)
      throws java.io.IOException
   {
      out.write(bytes, offset, length);
   }
   public void flush() throws IOException
   {
      out.flush();
   }
   public void close() throws IOException
   {
      out.close();
   }
   OutputStream out;
}
