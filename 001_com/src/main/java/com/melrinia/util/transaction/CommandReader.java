/*
 * Parses one command from a byte stream: a header line holding the literal prefix and the name,
 * then a block of properties, then content blocks until a block with no keys. Property and content
 * blocks are read by SimpleContent from the same buffered stream, so each read continues where the
 * previous one stopped. A block whose Content-Type is binary is followed by a byte payload of its
 * declared length and two newline bytes, and becomes a BinaryData item. Any other block is kept as
 * it was read.
 */
package com.melrinia.util.transaction;

import com.melrinia.document.SimpleContent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class reads a command from a {@link java.io.InputStream InputStream}.
 */
public class CommandReader {
    /**
     * Buffered stream to read from.
     */
    private BufferedInputStream in;

    /**
     * Maximum line width.
     */
    private static final int MAX_LINE_WIDTH = 256;

    /**
     * Кодировка строк при чтении.
     */
    private String encoding;

    /**
     * Construct a command reader.
     *
     * @param inStream Input stream.
     * @param encoding String encoding to read the stream.
     */
    public CommandReader(final InputStream inStream, final String
            encoding) {
        in = new BufferedInputStream(inStream);
        this.encoding = encoding;
    }

    /**
     * Прочитать команду.
     *
     * @return прочитанная команда или null, если заголовок команды не найден
     * или достигнут конец потока.
     * @throws java.io.IOException On I/O errors or incomplete binary data.
     */
    public Command readCommand() throws IOException {
        // Read command header
        String header = "Command=";
        int readValue;

        // i indexes the header; on a full match the loop breaks with i at 7, so the name loop
        // below keeps counting from the end of the header.
        int i = 0;
        while ((readValue = in.read()) != -1) {
            // A mismatching byte returns null, and the bytes already read stay consumed from the
            // stream.
            if (header.charAt(i) != (char) readValue) {
                return null;
            }
            if (i >= header.length() - 1) {
                break;
            }
            i++;
        }
        // End of stream before the header is complete also yields null.
        if (readValue == -1) {
            return null;
        }

        // Прочитать имя команды; длина строки считается вместе с заголовком
        StringBuffer sb = new StringBuffer();
        while (((readValue = in.read()) != -1) && '\n' != (char) readValue) {
            // i continues from 7, so at most 248 name characters fit: the first counts as 8, and
            // the 249th brings i to 256 and breaks.
            i++;
            if (i >= MAX_LINE_WIDTH) {
                break;
            }
            sb.append((char) readValue);
        }
        String name = sb.toString();
        // Reached after a line that is too long, and also at end of stream, because -1 cast to
        // char is not a newline.
        if ('\n' != (char) readValue) {
            // Line too long
            throw new IllegalStateException("Command too long");
        }
        if (name.trim().length() == 0) {
            // Command is empty
            throw new IllegalStateException("Command is empty");
        }
        final Command command = new Command(name);
        // Свойства команды.
        SimpleContent preContent = new SimpleContent(in, encoding);
        if (preContent.getNumKeys() > 0) {
            for (int j = 0; j < preContent.getNumKeys(); j++) {
                command.setProperty(preContent.getKey(j),
                        preContent.getValue(j));
            }
        }
        // Read content
        preContent = new SimpleContent(in, encoding);
        // A block with no keys ends the content list.
        while (preContent.getNumKeys() > 0) {
            if ("binary".equals(preContent.getFieldValue("Content-Type"))) {
                String contentLength = (String)
                        preContent.getFieldValue("Content-Length");
                if (contentLength == null) {
                    throw new IllegalStateException("Empty attachment length");
                }
                // A non-numeric length throws NumberFormatException.
                int length = Integer.parseInt(contentLength);
                if (length < 0) {
                    throw new IllegalStateException("Invalid attachment length");
                }
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(
                        Math.min(length, 8192));
                byte[] chunk = new byte[8192];
                int bytesRead;
                int offset = 0;
                // Each read asks for at most the bytes still missing, so no byte of the following
                // block is consumed.
                while ((offset < length) && ((bytesRead = in.read(chunk, 0,
                        Math.min(chunk.length, length - offset))) != -1)) {
                    buffer.write(chunk, 0, bytesRead);
                    offset += bytesRead;
                }
                // The stream ended before the declared length was reached.
                if (offset != length) {
                    throw new IOException("Error loading binary data. Read "
                            + offset + " of " + length + " bytes");
                }
                // Массив байтов вложения
                byte[] data = buffer.toByteArray();
                Properties properties = new Properties();
                // Every header field, Content-Type and Content-Length included, becomes a property
                // of the attachment.
                for (int j = 0; j < preContent.getNumKeys(); j++) {
                    properties.put(preContent.getKey(j),
                            preContent.getValue(j));
                }
                BinaryData binaryData = new BinaryData(data,
                        properties);
                command.addContent(binaryData);
                // The payload must be followed by exactly two newline bytes; end of stream (-1)
                // also fails this check.
                if ('\n' != (char) in.read() || '\n' != (char) in.read()) {
                    throw new IllegalStateException("Expecting blank line "
                            + "after binary data");
                }
            } else {
                // Non-binary blocks are stored as the SimpleContent object itself.
                command.addContent(preContent);
            }
            preContent = new SimpleContent(in, encoding);
        }
        return command;
    }
}
