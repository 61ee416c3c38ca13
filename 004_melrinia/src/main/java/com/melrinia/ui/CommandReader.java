/*
 * Reads one command from a byte stream: a "Command=" header line, then a series of header blocks
 * that Utf16String parses from the same stream. The first block becomes the descriptor's
 * properties. Each later non-empty block is either a binary attachment, whose Content-Length bytes
 * are read right after it and must be followed by two newlines, or is added unchanged as a child.
 * Reading stops at the first empty block, and the method returns null when the stream does not
 * start with the header or ends inside it.
 */
package com.melrinia.ui;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CommandReader {
   /**
    * The byte-level reads here and every Utf16String built on this wrapper consume from one
    * buffer, so each step must run in the order the data arrives.
    */
   private BufferedInputStream input;
   private static final int MAX_COMMAND_LENGTH = 256;
   private String encoding;

   public CommandReader(InputStream is, String encoding) {
      this.input = new BufferedInputStream(is);
      this.encoding = encoding;
   }

   public CommandDescriptor readCommand() throws IOException {
      String commandHdr = "Command=";
      int bytesRead = -1;
      int i = 0;

      Utf16String props;
      // Each byte is compared, as a char, with header position i; the first mismatch returns null
      // at once. After '=' matches, i is 7 and the loop breaks, leaving the stream just past the
      // header.
      while((bytesRead = this.input.read()) != -1) {
         if (commandHdr.charAt(i) != (char)bytesRead) {
            return null;
         }

         if (i >= commandHdr.length() - 1) {
            break;
         }

         ++i;
      }

      if (bytesRead == -1) {
         return null;
      } else {
         StringBuffer buf = new StringBuffer();

         // i carries on from 7, so the 256 limit counts the header too: at most 248 name bytes
         // fit. Each byte is widened straight to a char, without using the encoding.
         while((bytesRead = this.input.read()) != -1 && '\n' != (char)bytesRead && ++i < 256) {
            buf.append((char)bytesRead);
         }

         String command = buf.toString();
         // End of stream (-1 cast to char) is not '\n' either, so it is reported here as well as
         // an overlong name.
         if ('\n' != (char)bytesRead) {
            throw new IllegalStateException("Command too long");
         } else if (command.trim().length() == 0) {
            throw new IllegalStateException("Command is empty");
         } else {
            CommandDescriptor commandDescr = new CommandDescriptor(command);
            // First block after the command line: its pairs become properties of the descriptor
            // itself.
            props = new Utf16String(this.input, this.encoding);
            if (props.size() > 0) {
               for(int j = 0; j < props.size(); ++j) {
                  commandDescr.setProperty(props.nameAt(j), props.valueAt(j));
               }
            }

            props = new Utf16String(this.input, this.encoding);

            // each further header block is either a binary attachment or a nested property block
            while(props.size() > 0) {
               if ("binary".equals(props.getValue("Content-Type"))) {
                  String lengthStr = (String)props.getValue("Content-Length");
                  if (lengthStr == null) {
                     throw new IllegalStateException("Empty attachment length");
                  }

                  // A non-numeric length makes parseInt throw NumberFormatException.
                  int dataLength = Integer.parseInt(lengthStr);
                  if (dataLength < 0) {
                     throw new IllegalStateException("Invalid attachment length");
                  }

                  // The initial capacity is capped at 8192, so a large declared length does not
                  // allocate up front; the stream grows as bytes arrive.
                  ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(dataLength, 8192));
                  byte[] chunk = new byte[8192];
                  int totalBytesRead = 0;

                  int n;
                  // Each read asks for at most what is still owed, so bytes of the following block
                  // are not consumed; end of stream stops the loop early.
                  while(totalBytesRead < dataLength && (n = this.input.read(chunk, 0, Math.min(chunk.length, dataLength - totalBytesRead))) != -1) {
                     data.write(chunk, 0, n);
                     totalBytesRead += n;
                  }

                  // For example, a Content-Length of 10000 with the stream ending after 8192 bytes
                  // gives "Read 8192 of 10000 bytes".
                  if (totalBytesRead != dataLength) {
                     throw new IOException("Error loading binary data. Read " + totalBytesRead + " of " + dataLength + " bytes");
                  }

                  byte[] buffer = data.toByteArray();

                  Properties p = new Properties();

                  for(int j = 0; j < props.size(); ++j) {
                     p.put(props.nameAt(j), props.valueAt(j));
                  }

                  commandDescr.addChild(new BinaryAttachment(buffer, p));
                  // Exactly two '\n' bytes must follow the body before the next block; end of
                  // stream fails this check too.
                  if ('\n' != (char)this.input.read() || '\n' != (char)this.input.read()) {
                     throw new IllegalStateException("Expecting blank line after binary data");
                  }
               } else {
                  commandDescr.addChild(props);
               }

               props = new Utf16String(this.input, this.encoding);
            }

            return commandDescr;
         }
      }
   }
}
