/*
 * Reads one message from the stream. A message starts with a "Command=" line, followed by one
 * block of parameters that become message properties. After that come further blocks, each being
 * either a binary attachment of Content-Length bytes or plain content, up to the first empty
 * block. Every read goes through the same buffered stream, so the parts must arrive in this order.
 */
package com.melrinia.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.melrinia.document.UnicodeContent;

/**
 * Вспомогательный класс для чтения сообщений коннектора.
 */
public class CommandReader {
    /**
     * Максимальная длина строки команды.
     */
    private static final int MAX_COMMAND_LENGTH = 256;
    /**
     * Поток получения сообщений для разбора.
     */
    private BufferedInputStream input;
    /**
     * Кодировка потока.
     */
    private String encoding;

    /**
     * Конструктор
     * @param is
     * @param encode
     */
    public CommandReader(InputStream is, String encode) {
        // Every later read, including the ones made by UnicodeContent, uses this buffered stream,
        // because it may already have taken bytes from the source stream.
        input = new BufferedInputStream(is);
        encoding = encode;
    }

    /**
     * Чтение полученного сообщения.
     * @return
     * @throws IOException
     */
    public CommandMessage readCommand() throws IOException {
        int index = -1,
                offset = 0;
        String targetCmd = "Command=";
        // Matches the prefix one byte at a time; the first byte that differs returns null, and the
        // bytes read so far are lost. When the loop ends on the "=", offset is 7.
        while ((index = input.read()) != -1) {
            if (targetCmd.charAt(offset) != (char) index) {
                return null;
            }
            if (offset >= targetCmd.length() - 1) {
                break;
            }
            offset++;
        }
        // The stream ended before the whole prefix arrived.
        if (index == -1) {
            return null;
        }
        StringBuffer buff = new StringBuffer();
        while ((index = input.read()) != -1) {
            if ('\n' == (char) index) {
                break;
            }
            // offset carries on from 7, so the first header character makes it 8; characters are
            // kept up to offset 255, which allows 248 of them.
            if (++offset >= MAX_COMMAND_LENGTH) {
                throw new IllegalStateException("Command too long");
            }
            // Each byte becomes one char, so the header ignores the stream encoding.
            buff.append((char) index);
        }
        String header = buff.toString();
        // The stream ended before a newline.
        if ('\n' != (char) index) {
            throw new IllegalStateException("Command too long");
        }
        if (header.trim().length() == 0) {
            throw new IllegalStateException("Command is empty");
        }
        CommandMessage commandMsg = new CommandMessage(header);
        UnicodeContent params = new UnicodeContent(input,
                encoding);
        if (params.getNumKeys() > 0) {
            for (int i = 0; i < params.getNumKeys(); i++) {
                commandMsg.setProperty(params.getKey(i),
                        params.getValue(i));
            }
        }
        // Each further block is read until one has no keys, which ends the message.
        params = new UnicodeContent(input, encoding);
        while (params.getNumKeys() > 0) {
            if ("binary".equals(params.getFieldValue(
                    "Content-Type"))) {
                String len = (String) params.getFieldValue(
                        "Content-Length");
                if (len == null) {
                    throw new IllegalStateException(
                            "Empty attachment length");
                }
                // A length that is not a number throws NumberFormatException from here.
                int length = Integer.parseInt(len);
                if (length < 0) {
                    throw new IllegalStateException(
                            "Invalid attachment length");
                }
                // The start capacity is capped at 8192, so a large declared length does not
                // reserve all of its memory at once.
                ByteArrayOutputStream data = new ByteArrayOutputStream(
                        Math.min(length, 8192));
                byte chunk[] = new byte[8192];
                int totalRead = 0;
                // Reads at most 8192 bytes at a time and never goes past the declared length.
                while (totalRead < length &&
                        (index = input.read(chunk, 0,
                            Math.min(chunk.length, length - totalRead))) != -1) {
                    data.write(chunk, 0, index);
                    totalRead += index;
                }
                // A stream that ends early fails, for example with "Read 100 of 200 bytes".
                if (totalRead != length) {
                    throw new IOException("Error loading binary data." +
                            " " + "Read " + totalRead + " of " +
                            length + " bytes");
                }
                byte buffer[] = data.toByteArray();
                Properties attachHeaders = new Properties();
                for (int i = 0; i < params.getNumKeys(); i++) {
                    attachHeaders.put((Object) params.getKey(i),
                            (Object) params.getValue(i));
                }
                commandMsg.addElement(new PropertySource(buffer,
                        attachHeaders));
                // Exactly two newline bytes must follow the data; end of stream gives -1, which as
                // a char is not '\n', so that also fails.
                if ('\n' != (char) input.read() ||
                        '\n' != (char) input.read()) {
                    throw new IllegalStateException(
                            "Expecting blank line after binary data");
                }
            } else {
                // A block that is not binary is added as a whole.
                commandMsg.addElement((Object) params);
            }
            params = new UnicodeContent(input, encoding);
        }
        return commandMsg;
    }
}
