/*
 * Writes a CommandMessage to a byte stream as text in one charset: a "Command=" line, then the
 * message properties as a UnicodeContent header, then each element in order. A PropertySource
 * element becomes a header with content type "binary", followed by its raw bytes and a blank line.
 * A DefaultContent element writes itself, and elements of any other type are skipped. A final
 * newline ends the command and the buffer is flushed.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class CmsStreamWriter {
  private BufferedOutputStream out;
  /**
   * Used for every text part unless the constructor receives a non-null charset.
   */
  private String charset = "Cp1251";

  public CmsStreamWriter(OutputStream _out, String _charset) {
    out = new BufferedOutputStream(_out);
    if (_charset != null) {
      charset = _charset;
    }
  }

  public void writeCommand(CommandMessage cmd) throws IOException {
    // Записываем заголовок
    out.write(("Command=" + cmd.getName() + "\n").getBytes(charset));
    // Конвертируем инфу о параметрах
    com.melrinia.document.UnicodeContent head = new com.melrinia.document.UnicodeContent();
    for (Enumeration e = cmd.propertyNames(); e.hasMoreElements(); ) {
      String key = (String) e.nextElement();
      head.set(key, cmd.getProperty(key));
    }
    // Записываем параметры в поток
    head.writeTo(out, charset);
    // Записываем ассоциативные массивы и бинарные данные в поток
    for (Enumeration e = cmd.getElements().elements(); e.hasMoreElements(); ) {
      Object obj = e.nextElement();
      // Пишем бинарные данные
      if (obj instanceof PropertySource) {
        PropertySource bin = (PropertySource) obj;
        // Сначала пишем хедер с параметрами
        com.melrinia.document.UnicodeContent dst = new com.melrinia.document.UnicodeContent();
        dst.setContentType("binary");
        for (Enumeration be = bin.propertyNames(); be.hasMoreElements(); ) {
          String key = (String) be.nextElement();
          dst.set(key, bin.getProperty(key));
        }
        dst.writeTo(out, charset);
        // The byte count comes from getLength cast to int, and each read asks for at most the
        // bytes still due, so no more than that count is copied; with length 20000 and this
        // 8196-byte buffer the reads ask for 8196, 8196 and 3608. If the stream ends first, the
        // loop stops with fewer bytes written.
        int remains = (int) bin.getLength();
        byte[] triger = new byte[8196];
        int readlen = 0;
        int totalLen = 0;

        InputStream in = bin.openStream();
        while (totalLen < remains
            && (readlen = in.read(triger, 0, Math.min(triger.length, remains - totalLen))) != -1) {
          if (readlen > 0) {
            totalLen += readlen;
            out.write(triger, 0, readlen);
          }
        }
        in.close();

        // Two newlines close the binary block after its raw bytes.
        out.write("\n\n".getBytes());
      } else if (obj instanceof DefaultContent) {
        ((DefaultContent) obj).writeTo(out, charset);
      }
    }
    // A single newline ends the whole command, and the flush pushes the buffered bytes to the
    // wrapped stream.
    out.write("\n".getBytes());

    out.flush();
  }
}
