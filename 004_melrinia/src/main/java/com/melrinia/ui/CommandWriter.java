/*
 * Writes a command descriptor onto a buffered stream: a Command= header line, the descriptor's
 * properties as an encoded block, then each child in order, and a closing newline. A binary
 * attachment becomes a property block indexed "binary", followed by at most as many raw bytes as
 * its size and a blank line. A content-property child stores itself, and children of any other
 * type are skipped. Text blocks use the given charset, or Cp1251 when none is passed.
 */
package com.melrinia.ui;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class CommandWriter {
    private BufferedOutputStream out;
    private String charset = "Cp1251";

    public CommandWriter(OutputStream out, String charset) {
        this.out = new BufferedOutputStream(out);
        this.charset = (charset == null) ? "Cp1251" : charset;
    }

    public void write(CommandDescriptor rq) throws IOException {
        out.write (("Command=" + rq.getCommandId() + "\n").getBytes(charset));

        // Write parameters
        Utf16String params = new Utf16String();

        for (Enumeration it = rq.getPropertyNames(); it.hasMoreElements();) {
            String key = (String) it.nextElement ();
            params.addString (key, rq.getProperty (key));
        }

        params.storeWithEncoding (out, charset); 

        for (Enumeration it = rq.getChildren().elements(); it.hasMoreElements();) {
            Object t = it.nextElement();

            if (t instanceof BinaryAttachment) {
                BinaryAttachment bin = (BinaryAttachment) t;
                Utf16String blockProperties = new Utf16String();
                blockProperties.parseIndex ("binary");

                for (Enumeration bit = bin.getPropertyNames(); bit.hasMoreElements();) {
                    String key = (String) bit.nextElement ();
                    blockProperties.addString (key, bin.getProperty (key));
                }	

                blockProperties.storeWithEncoding (out, charset);

                // write data
                // it is assumed that child contains content-length in size property

                int size = (int) bin.getSize();

                byte [] buf = new byte [8196];
                int read = 0, partialRead;
                InputStream backend = bin.getStream();

		// Each read asks only for the bytes still owed, so the copy stops at size even if the
		// stream holds more, and writes fewer if the stream ends early. For size 10000 it reads
		// 8196 bytes, then 1804.
		while (read < size  &&  (partialRead = backend.read (buf, 0, Math.min (buf.length, size - read))) != -1) {
		    if (partialRead > 0) {
			out.write (buf, 0, partialRead);
			read += partialRead;
		    }
		}
                backend.close();

                // terminate 
                out.write ("\n\n".getBytes());
            }
            else if (t instanceof ContentProperties) {
                ((ContentProperties) t).storeWithEncoding (out, charset);
            }
        }

        out.write ("\n".getBytes ());
        // The flush pushes the buffered bytes to the wrapped stream, which this method does not
        // close.
        out.flush();
    }
}
