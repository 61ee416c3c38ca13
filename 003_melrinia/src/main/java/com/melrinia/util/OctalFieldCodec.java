package com.melrinia.util;

public final class OctalFieldCodec {
  private OctalFieldCodec() {}
    /**
     * Parse an octal string from a header buffer.
     *
     * @param header The header buffer from which to parse.
     * @param offset The offset into the buffer from which to parse.
     * @param length The number of header bytes to parse.
     * @return The long value of the octal string.
     */
    public static long parseOctal(byte[] header, int offset, int length) {
        // Leading spaces and zeros are skipped as padding. After the first digit, a space or NUL
        // ends the field. Other bytes are not checked as octal digits. For example, "  017 \0"
        // gives 15.
        long result = 0;
        boolean stillPadding = true;
        int end = offset+length;
        for (int i = offset; i < end; ++i) {
            if (header[i] == 0){
                break;
            }
            if (header[i] == (byte) ' ' || header[i] == '0') {
                if (stillPadding) {
                    continue;
                }
                if (header[i] == (byte) ' ') {
                    break;
                }
            }
            stillPadding = false;
            result = (result << 3)+(header[i]-'0');
        }
        return result;
    }

    /**
     * Copies bytes as chars up to the first NUL or the end of the length, with no charset
     * decoding.
     */
    public static StringBuffer readString(byte[] header,int offset,int length) {
        StringBuffer result = new StringBuffer(length);
        int end = offset+length;
        for (int i = offset; i < end; ++i) {
            if (header[i] == 0){
                break;
            }
            result.append((char)header[i]);
        }
        return result;
    }

    /**
     * Characters are truncated to their low byte. The rest of the field is filled with NULs.
     * Returns the offset just past the field.
     */
    public static int writeString(StringBuffer s,byte[] header,int offset,int length) {
      int i = 0;
      for (; i<length && i<s.length(); ++i) {
        header[offset+i] = (byte)s.charAt(i);
      }
      while (i<length) {
        header[offset+i++] = 0;
      }
      return offset+length;
    }

    // Right-aligned octal digits followed by a space and a NUL, padded with leading spaces
    public static int writeOctal(long value,byte[] header,int offset,int length) {
      // Needs a length of at least 3: two bytes go to the terminator and one to a digit. If the
      // value has more digits than fit, the high digits are silently lost. For example, 8 in
      // length 6 gives "  10 \0".
      int out = length-1;
      header[offset+(out--)] = 0;
      header[offset+(out--)] = (byte)' ';      
      if (value==0) {
        header[offset+(out--)] = (byte)'0';
      }
      else {
        long n = value;
        while (out>=0 && n>0) {
          header[offset+(out--)] = (byte)((byte)'0'+(n&07));
          n = n>>3;
        }        
      }
      while (out>=0) {
        header[offset+(out--)] = (byte)' ';
      } 
      return offset+length;
    }
    
    /**
     * Writing into a buffer one byte longer and copying only length bytes drops the trailing NUL.
     * This leaves length-2 digits plus a space.
     */
    public static int writeOctalTruncated(long value,byte[] header,int offset,int length) {
      byte[] h = new byte[length+1];
      writeOctal(value,h,0,length+1);
      System.arraycopy(h,0,header,offset,length);
      return offset+length;
    }
    
    /**
     * Swaps the two terminator bytes so the field ends in NUL then space.
     */
    public static int writeOctalNul(long value,byte[] header,int offset,int length) {
      writeOctal(value,header,offset,length);
      header[offset+length-1] = (byte)' ';
      header[offset+length-2] = 0;
      return offset+length;
    }

    /**
     * Sums all bytes as unsigned values. Any checksum field must already hold its placeholder
     * bytes before this is called.
     */
    public static long checksum(byte[] header) {
      long value = 0;
      for (int i=0; i<header.length; i++) {
        value += 0xFF&header[i];
      }
      return value;
    }    
}
