package com.melrinia.document;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/*
  * документ заданного типа с Unicode-кодированием
  */

public class UnicodeContent extends DefaultContent implements java.io.Serializable {
  public UnicodeContent() {}

  public UnicodeContent(String type) {
    this.type = type;
  }

  /** constructs new instance of document content
   * data is stored as sequential list of lines of form:
   * <code>
   * Header=Value
   * </code>
   */
  public UnicodeContent(InputStream in, String charset) throws IOException {
    super(in, charset);
  }

  public void setContentType(String type) {
    this.type = type;
  }

  public final byte[] encode(String charset) {
    // A null charset falls back to the two-byte big-endian form from getEncoded.
    if (charset == null) return getEncoded();

    try {
      return toString().getBytes(charset);
    } catch(UnsupportedEncodingException uee) {
      // An unknown charset name is rethrown unchecked with only the message kept.
      throw new RuntimeException(uee.getMessage());
    }
  }

  /*returns unicode-encoded document,
   * that is flat set of headers and it's values.

   */
  @Override
  public final byte[] getEncoded() {
    char[] source = toString().toCharArray();

    // Two bytes per char, high byte first, e.g. 'A' (0x0041) becomes 0x00 0x41, with no byte-order
    // mark.
    byte[] res = new byte[source.length << 1];

    for(int i = 0; i < source.length; i++) {
      res[i << 1] = (byte) ((source[i] & 0xFF00) >>> 8);
      res[(i << 1) + 1] = (byte) (source[i] & 0xFF);
    }

    return res;
  }  
}
