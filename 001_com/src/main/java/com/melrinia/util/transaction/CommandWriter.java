/*
 * Serialises a Command in the layout CommandReader parses: a header line with the name, a property
 * block, one block for each content item, and a closing newline. Text is encoded with the given
 * encoding, or Cp1251 when null is passed. All output goes through a buffer and is flushed once,
 * at the end.
 */
package com.melrinia.util.transaction;

import com.melrinia.service.DefaultContent;
import com.melrinia.document.SimpleContent;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class writes a command to a {@link java.io.OutputStream OutputStream}.
 */
public class CommandWriter {
    /**
     * Buffered stream used for output operations.
     */
    private BufferedOutputStream out;

    /**
     * Кодировка строк; по умолчанию Cp1251.
     */
    private String encoding = "Cp1251";

    /**
     * Construct a command writer.
     *
     * @param outStream Output stream.
     * @param aEncoding String кодировка to write the stream (null - кодировка по умолчанию).
     */
    public CommandWriter(final OutputStream outStream, final String
            aEncoding) {
        this.out = new BufferedOutputStream(outStream);
        encoding = (aEncoding == null) ? encoding : aEncoding;
    }

    /**
     * Записать команду в выходной поток.
     *
     * @param command Command to send.
     * @throws IOException On I/O errors.
     */
    public void writeCommand(final Command command) throws IOException {
        out.write(("Command=" + command.getName() + '\n').getBytes(
                encoding));

        // The properties are copied into a SimpleContent so that they are written in its block
        // format.
        SimpleContent content = new SimpleContent();
        for (Enumeration e = command.propertyNames(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            String value = command.getProperty(key);
            content.set(key, value);
        }
        content.writeTo(out, encoding);

        // Контент
        Vector content_items = command.getContents();
        // Items that are neither BinaryData nor DefaultContent are skipped and produce no output.
        for (Enumeration e = content_items.elements(); e.hasMoreElements(); ) {
            Object o = e.nextElement();
            if (o instanceof BinaryData) {
                BinaryData binaryData = (BinaryData) o;
                SimpleContent c = new SimpleContent();
                c.setType("binary");
                for (Enumeration props = binaryData.propertyNames();
                     props.hasMoreElements(); ) {
                    String key = (String) props.nextElement();
                    c.set(key, binaryData.getProperty(key));
                }
                c.writeTo(out, encoding);
                // At most getLength bytes are copied; if the data stream ends sooner, the loop
                // stops and fewer bytes are written, with no error.
                int length = (int) binaryData.getLength();
                byte[] buffer = new byte[8196];
                int totalByteRead = 0;
                int byteRead;
                InputStream input = binaryData.getData();
                while ((totalByteRead < length) && ((byteRead
                        = input.read(buffer, 0, Math.min(buffer.length, length - totalByteRead))) != -1)) {
                    // A read of zero bytes adds nothing to the count, and the loop reads again.
                    if (byteRead > 0) {
                        totalByteRead = totalByteRead + byteRead;
                        out.write(buffer, 0, byteRead);
                    }
                }
                // The item's data stream is closed here once it has been copied.
                input.close();
                // Two newlines follow the payload, which CommandReader checks for.
                out.write("\n\n".getBytes());
            } else if (o instanceof DefaultContent) {
                DefaultContent content_item = (DefaultContent) o;
                content_item.writeTo(out, encoding);
            }
        }
        // A final newline follows the last item; the flush pushes every buffered byte on to the
        // underlying stream.
        out.write("\n".getBytes());
        out.flush();
    }
}
