/*
 * Reads and writes line-based key=value text. Loaders take a Reader, or wrap an InputStream in
 * BigEndianReader. Within each line they turn \n into a newline and \\ into a backslash, then
 * split at the first '='. The result either fills a UnicodeContent or goes into a
 * TrimmedRecordView as plain or nested fields. Serializers escape values and emit every char as
 * two bytes, high byte first.
 */
package com.melrinia.util;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Vector;

public final class PropertyStreams {
  private PropertyStreams(){
  }

  /**
   * Copies until read returns -1 and returns the total number of bytes copied. Neither stream is
   * closed, and a read of zero bytes simply loops again.
   */
  public static int copyStream(InputStream in, OutputStream out)
      throws IOException {
    int result = 0;
    byte[] buffer = new byte[1024];
    int read;

    while ((read = in.read(buffer, 0, buffer.length)) >= 0) {
      out.write(buffer, 0, read);
      result += read;
    }
    return result;
  }

  /**
   * Converts properties from the input stream into a UnicodeContent.
   *
   * @param in stream of properties
   *
   * @return property list of the document
   * @throws java.io.IOException
   */
  public static com.melrinia.document.UnicodeContent loadProperties(InputStream in)
      throws IOException {
    return loadProperties(new BigEndianReader(in));
  }

  /**
   * Converts properties from the input stream into a UnicodeContent.
   *
   * @param rdr stream of properties
   *
   * @return property list of the document
   * @throws java.io.IOException
   */
  public static com.melrinia.document.UnicodeContent loadProperties(Reader rdr)
      throws IOException {
    com.melrinia.document.UnicodeContent props = new com.melrinia.document.UnicodeContent();
    StringBuffer sb = new StringBuffer(80);
    // One character of lookahead. Parsing stops at end of stream or at a line that begins with
    // '\n', so everything after the first empty line is ignored.
    int ch = rdr.read();

    while (ch != '\n' && ch >= 0) {
      sb.setLength(0);

      int ch2 = 0;

      do {
        // Example: the text a\nb yields a, a newline, b, and \\ yields one backslash. For \t, the
        // backslash is appended now and the t is appended on the next pass.
        if (ch == '\\') {
          ch2 = rdr.read();

          switch (ch2) {
            case 'n':
              ch = '\n';
              ch2 = rdr.read();

              break;
            case '\\':
              ch = '\\';
              ch2 = rdr.read();

              break;
            default:
              // not an escape: keep the backslash, the read char comes next
              break;
          } //switch
        } else {
          ch2 = rdr.read();
        }

        sb.append((char) ch);
        ch = ch2;
      } while (ch != '\n' && ch >= 0);

      // Moves past the '\n' that ended the line. At end of stream this simply reads -1 again.
      ch = rdr.read();

      String line = sb.toString();
      int ndx = line.indexOf('=');

      // Lines without '=' are dropped. Because the split is at the first '=', k=a=b gives the key
      // k and the value a=b.
      if (ndx == -1) {
        continue;
      }

      props.add(line.substring(0, ndx), line.substring(ndx + 1));
    }

    props.setContentType(props.getValue("Content-Type"));

    return props;
  }

  public static void readInto(
      com.melrinia.document.TrimmedRecordView record, InputStream in)
      throws IOException {
    // An empty Vector means no key prefix is skipped.
    readInto(record, new BigEndianReader(in), new Vector());
  }

  public static void readInto(
      com.melrinia.document.TrimmedRecordView record, InputStream in,
      Vector additionalSkip)
      throws IOException {
    readInto(record, new BigEndianReader(in), additionalSkip);
  }

  public static void readInto(
      com.melrinia.document.TrimmedRecordView record, Reader rdr)
      throws IOException {
    readInto(record, rdr, new Vector());
  }

  public static void readInto(
      com.melrinia.document.TrimmedRecordView record, Reader rdr,
      Vector additionalSkip)
      throws IOException {
    StringBuffer sb = new StringBuffer(80);
    int ch = rdr.read();

    while (ch != '\n' && ch >= 0) {
      sb.setLength(0);

      int ch2 = 0;

      do {
        if (ch == '\\') {
          ch2 = rdr.read();

          switch (ch2) {
            case 'n':
              ch = '\n';
              ch2 = rdr.read();

              break;
            case '\\':
              ch = '\\';
              ch2 = rdr.read();

              break;
            default:
              // not an escape: keep the backslash, the read char comes next
              break;
          } //switch
        } else {
          ch2 = rdr.read();
        }

        sb.append((char) ch);
        ch = ch2;
      } while (ch != '\n' && ch >= 0);

      ch = rdr.read();

      String line = sb.toString();
      int ndx = line.indexOf('=');

      if (ndx == -1) {
        continue;
      }

      String name = line.substring(0, ndx);
      String value = line.substring(ndx + 1);
      String beforeFirstPointName =
          name.indexOf('.') == -1 ? name : name.substring(0, name.indexOf('.'));

      // The skip list is matched against the text before the first dot. Listing "items" skips both
      // items and items.0.x.
      if (additionalSkip.contains(beforeFirstPointName)) {
        continue;
      }

      if (name.indexOf('.') == -1) {
        record.setField(name, value);
        continue;
      }

      // Nested keys have the form prefix.index.field. Example: items.2.amount=5 calls
      // setNestedField("items", 2, "amount", "5"). The field part may hold more dots, so a.1.b.c
      // gives the field b.c. An index that is not a number throws NumberFormatException.
      String tempName = name.substring(name.indexOf('.') + 1);
      int indexEnd = tempName.indexOf('.');
      String indexInStruct = tempName.substring(0, indexEnd);
      String fieldName = tempName.substring(indexEnd + 1);

      record.setNestedField(beforeFirstPointName, Integer.parseInt(indexInStruct),
          fieldName, value);
    }
  }

  /**
   * Renders an UnicodeContent into properties format
   *
   * @param props the UnicodeContent to be serialized
   *
   * @return serialized content as big-endian UTF-16 bytes
   */
  public static byte[] serializeProperties(com.melrinia.document.UnicodeContent props) {
    StringBuffer buf = new StringBuffer(256);
    int sz = props.getNumKeys();

    for (int i = 0; i < sz; i++) {
      String key = props.getKey(i);
      String val = props.getValue(i);
      // Only values are escaped, keys are written as they are, and a null value is written as an
      // empty string. The output uses the escapes the readers undo.
      buf.append(key).append('=').append(val == null ? "" : escapeValue(val))
          .append('\n');
    }

    // now convert to bytes
    char[] ch = buf.toString().toCharArray();
    // Big-endian with no byte-order mark. Example: 'A' (0x0041) becomes 0x00, 0x41, so the result
    // is always twice the char count.
    byte[] resData = new byte[ch.length * 2];

    for (int i = 0; i < ch.length; i++) {
      resData[i << 1] = (byte) ((ch[i] & 0xff00) >>> 8);
      resData[(i << 1) + 1] = (byte) (ch[i] & 0x00ff);
    }

    return resData;
  }

  public static byte[] serializeDocument(
      com.melrinia.document.TrimmedRecordView document, boolean needEscape) {
    CharArrayWriter buf = new CharArrayWriter();

    try {
      document.writeTo(buf, needEscape);
    } catch (Exception e) {
      // A failure in writeTo is only printed. Whatever had been written before it is still
      // converted and returned.
      e.printStackTrace();
    }

    // now convert to bytes
    char[] ch = buf.toCharArray();
    byte[] resData = new byte[ch.length * 2];

    for (int i = 0; i < ch.length; i++) {
      resData[i << 1] = (byte) ((ch[i] & 0xff00) >>> 8);
      resData[(i << 1) + 1] = (byte) (ch[i] & 0x00ff);
    }

    return resData;
  }

  private static String escapeValue(String s) {
    StringBuffer bf = new StringBuffer(s.length());

    for (int i = 0; i < s.length(); i++) {
      switch (s.charAt(i)) {
        case '\n':
          bf.append('\\').append('n');

          break;
        case '\\':
          bf.append('\\').append('\\');

          break;
        default:
          bf.append(s.charAt(i));
      }
    }

    return bf.toString();
  }
}
