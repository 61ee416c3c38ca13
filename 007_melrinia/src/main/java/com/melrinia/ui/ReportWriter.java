/*
 * Writes a command to a stream as text: a Command= line, then a header of the command's
 * properties, then each content element. Resource holders are written as a "binary" header
 * followed by their raw bytes and a blank line, and key-value contents write themselves. A final
 * newline ends the command and the buffer is flushed. Text goes through the given encoding, Cp1251
 * when null is passed.
 */
package com.melrinia.ui;

import com.melrinia.util.transaction.Command;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class ReportWriter {
  private BufferedOutputStream out;
  private String encoding = "Cp1251";

  public ReportWriter(OutputStream out, String encoding) {
    this.out = new BufferedOutputStream(out);
    this.encoding = encoding == null ? "Cp1251" : encoding;
  }

  public void write(Command commandInfo) throws IOException {
    out.write(("Command=" + commandInfo.getName() + "\n").getBytes(encoding));

    EncodedText messageHeader = new EncodedText();
    Enumeration messagePropertyNames = commandInfo.propertyNames();
    while (messagePropertyNames.hasMoreElements()) {
      String name = (String) messagePropertyNames.nextElement();
      messageHeader.setField(name, commandInfo.getProperty(name));
    }
    messageHeader.writeTo(out, encoding);

    Enumeration params = commandInfo.getContents().elements();
    while (params.hasMoreElements()) {
      Object param = params.nextElement();
      // Content elements that are neither a ResourceHolder nor a KeyValueContent are skipped
      // without output.
      if (param instanceof ResourceHolder) {
        ResourceHolder holder = (ResourceHolder) param;
        EncodedText feHeader = new EncodedText();
        feHeader.setContent("binary");
        Enumeration e = holder.getPropertyNames();
        while (e.hasMoreElements()) {
          String name = (String) e.nextElement();
          feHeader.setField(name, holder.getProperty(name));
        }
        feHeader.writeTo(out, encoding);
        // The loop copies at most length bytes in chunks of up to 8196, stopping early if the
        // stream ends; for length 10000 it reads 8196 and then 1804.
        int length = (int) holder.getLength();
        byte[] windowBuf = new byte[8196];
        int count = 0;
        InputStream input = holder.openStream();
        while (count < length) {
          int read = input.read(windowBuf, 0, Math.min(windowBuf.length, length - count));
          if (read == -1) {
            break;
          } else if (read > 0) {
            count += read;
            out.write(windowBuf, 0, read);
          }
        }
        input.close();
        // These separators use getBytes() without the chosen encoding.
        out.write("\n\n".getBytes());
      } else if (param instanceof KeyValueContent) {
        ((KeyValueContent) param).writeTo(out, encoding);
      }
    }

    out.write("\n".getBytes());
    out.flush();
  }

}
