/*
 * Parses one command from a byte stream: a "Command=" line naming it, then a header block whose
 * fields become the command's properties, then content blocks until an empty one. Text blocks are
 * added as they are. A block typed "binary" is followed by Content-Length raw bytes, which are
 * wrapped with the block's fields in a ResourceHolder. Each readCommand call consumes one command
 * from the shared buffered stream, so calls must follow the order of the messages.
 */
package com.melrinia.ui;

import com.melrinia.util.transaction.Command;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CommandReader {
    private BufferedInputStream input;
    private static final int MAX_COMMAND_LENGTH = 256;
    private String encoding;

    public CommandReader(InputStream input, String encoding) {
        this.input = new BufferedInputStream(input);
        this.encoding = encoding;
    }

    public Command readCommand() throws IOException {
        String prefix = "Command=";
        int i = 0;
        int lc = -1;
        // Matches the prefix one byte at a time. Any mismatch returns null, with the bytes read so
        // far already consumed, and a stream that ends before the last prefix byte also yields
        // null.
        while ((lc = input.read()) != -1) {
            if (prefix.charAt(i) != (char) lc) {
                return null;
            }
            if (i >= prefix.length() - 1) { //Current char is last of prefix
                break;
            }
            i++;
        }
        if (lc == -1) { // End of content
            return null;
        }

        int ch;
        StringBuffer cmdName = new StringBuffer();
        while ((ch = input.read()) != -1) {
            if ('\n' == (char) ch) {
                break;
            }
            // i keeps counting from the prefix index 7, so the name stops at 248 characters. A
            // longer name, or a stream that ends before the newline, leaves ch not equal to '\n'
            // and fails below as too long.
            if (++i >= MAX_COMMAND_LENGTH) {
                break;
            }
            cmdName.append((char) ch);
        }

        String command = cmdName.toString();
        if ('\n' != (char) ch) {
            throw new IllegalStateException("Command too long");
        }
        if (command.trim().length() == 0) {
            throw new IllegalStateException("Command is empty");
        }

        Command cmd = new Command(command);

        EncodedText header = new EncodedText(input, encoding);
        if (header.size() > 0) {
            for (int j = 0; j < header.size(); j++) {
                cmd.setProperty(header.getKey(j), header.getString(j));
            }
        }

        EncodedText block = new EncodedText(input, encoding);
        while (block.size() > 0) {
            if ("binary".equals(block.get("Content-Type"))) {
                String cLength = (String) block.get("Content-Length");
                if (cLength == null) {
                    throw new IllegalStateException("Empty attachment length");
                }
                int length = Integer.parseInt(cLength);
                if (length < 0) {
                    throw new IllegalStateException("Invalid attachment length");
                }

                // Reads chunks of at most 8192 bytes and never reads past the declared length. For
                // example, a length of 10000 takes one 8192-byte read and one 1808-byte read, or
                // more if read returns less. An early end of stream fails with the count actually
                // read.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 8192));
                byte[] chunk = new byte[8192];
                int n = 0;
                int mark = 0;
                while (mark < length && (n = input.read(chunk, 0, Math.min(chunk.length, length - mark))) != -1) {
                    buffer.write(chunk, 0, n);
                    mark += n;
                }
                if (mark != length) {
                    throw new IOException("Error loading binary data. Read " + mark + " of " + length + " bytes");
                }
                byte[] content = buffer.toByteArray();
                Properties props = new Properties();
                for (int j = 0; j < block.size(); j++) {
                    props.put(block.getKey(j), block.getFieldValue(j));
                }
                ResourceHolder attachent = new ResourceHolder(content, props);
                cmd.addContent(attachent);
                // Two newline bytes must follow the binary data before the next block can be
                // parsed.
                if ('\n' != (char) input.read()) {
                    throw new IllegalStateException("Expecting blank line after binary data");
                }
                if ('\n' != (char) input.read()) {
                    throw new IllegalStateException("Expecting blank line after binary data");
                }
            } else {
                cmd.addContent(block);
            }

            block = new EncodedText(input, encoding);
        }

        return cmd;
    }

}
