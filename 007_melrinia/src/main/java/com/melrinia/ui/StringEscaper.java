package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.io.CharArrayWriter;
import java.io.IOException;

class StringEscaper
   extends XmlElement
{
   /**
    * Escaping is whatever writeEscaped does; the result is buffered in memory and returned whole.
    */
   String escape(String s)
      throws IOException
   {
      CharArrayWriter caw = new CharArrayWriter();
      writeEscaped(caw, s);
      return caw.toString();
   }
}
