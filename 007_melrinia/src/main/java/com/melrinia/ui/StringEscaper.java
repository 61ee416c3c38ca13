package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.io.CharArrayWriter;
import java.io.IOException;

class StringEscaper
   extends XmlElement
{
   /**
    * Escapes for an attribute value, as XmlElement does; the result is buffered in memory and returned whole.
    */
   String escape(String s)
      throws IOException
   {
      CharArrayWriter caw = new CharArrayWriter();
      caw.write(escape(s, true));
      return caw.toString();
   }
}
